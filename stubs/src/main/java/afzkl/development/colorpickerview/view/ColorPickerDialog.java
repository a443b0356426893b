// Stand-in for the afzkl colour picker (ColorPickerView) dialog, which no registry serves. A small
// working replacement: a grid of colour swatches; the tapped one is framed and getColor() returns it.
package afzkl.development.colorpickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerDialog extends AlertDialog {

    /**
     * Only these twelve fixed colours can be picked, and the first is always the starting one; the
     * library's dialog instead picks any colour from a continuous hue and saturation panel.
     */
    private static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39,
            0xFFFFC107, 0xFFFF9800, 0xFF795548, 0xFF607D8B};

    private final View[] swatches = new View[COLORS.length];
    private int color = COLORS[0];

    private ColorPickerDialog(Context context) {
        super(context);
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        int margin = size / 6;
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin, margin, margin, margin);
        for (int i = 0; i < COLORS.length; i++) {
            final int swatchColor = COLORS[i];
            View swatch = new View(context);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(swatchColor);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
            swatches[i] = swatch;
        }
        select(color);
        setView(grid);
    }

    public static ColorPickerDialog create(Context context) {
        return new ColorPickerDialog(context);
    }

    public int getColor() {
        return color;
    }

    private void select(int newColor) {
        color = newColor;
        for (int i = 0; i < COLORS.length; i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(COLORS[i]);
            if (COLORS[i] == color) {
                shape.setStroke(swatches[i].getResources().getDisplayMetrics().densityDpi / 40, Color.BLACK);
            }
            swatches[i].setBackground(shape);
        }
    }
}
