/*
 * Shows the dashboard weather card in one of three panes: an error message, a getting-location
 * placeholder, or the rendered weather. bind writes today's date line, lets showWeather pick the
 * pane without animation, and in landscape gives both cards a fixed width and a start margin.
 * showWeather checks location permission, then whether location is enabled, then whether the card
 * is observed. The failure methods set failed so an error stays up until showLocationPending
 * clears it. With animation, the placeholder flips over to the weather, or a changed temperature
 * blinks the weather pane while it re-renders.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.card.model.CardBase;
import com.garrobex.mobile.mail.card.model.WeatherCard;
import com.garrobex.mobile.mail.event.StartEvent;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.WeatherUtils;
import com.github.pwittchen.weathericonview.WeatherIconView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherCardHolder extends DashboardViewHolder
{
	private View weatherRoot,weatherHolder, errorLayout, gettingLocationLayout;
	private TextView errorText, errorSubtext, weatherText, weatherDate, weatherTemperature, weatherLocation;
	private WeatherIconView weatherIcon;

	private Context context;
	private  View weatherTodayContainer;
	private TextView todayText;
	/**
	 * 600dp in pixels, computed once; used only in landscape, where it fixes the card width.
	 */
	private int cardWidth;
	// A location or weather failure was shown: a bind before any reading keeps its message.
	private boolean failed;


	public WeatherCardHolder(View itemView) {
		super(itemView);
		weatherRoot = itemView.findViewById(R.id.weather_root);
		weatherHolder = itemView.findViewById(R.id.weather_holder);
		errorLayout = itemView.findViewById(R.id.error_layout);
		errorText = (TextView) itemView.findViewById(R.id.error_text);
		errorSubtext = (TextView) itemView.findViewById(R.id.error_subtext);
		gettingLocationLayout = itemView.findViewById(R.id.getting_location_layout);
		weatherText = (TextView) itemView.findViewById(R.id.weather_text);
		weatherIcon = (WeatherIconView) itemView.findViewById(R.id.weather_icon);
		weatherDate = (TextView) itemView.findViewById(R.id.weather_date);
		weatherLocation = (TextView) itemView.findViewById(R.id.weather_location);
		weatherTemperature = (TextView) itemView.findViewById(R.id.weather_temperature);
		context = itemView.getContext();
		cardWidth = Utils.dpToPx(context, 600);
		weatherTodayContainer = itemView.findViewById(R.id.weather_today_container);
		todayText = (TextView) itemView.findViewById(R.id.today_text_dashboard);
;	}
	@Override
	public void bind(CardBase card) {
		// Cards of any other type leave every view as it was.
		if(card != null && card instanceof WeatherCard) {
			SimpleDateFormat agendaFormat = DateTimeUtils.getAgendaFormat();
			todayText.setText(agendaFormat.format(System.currentTimeMillis()));
			final WeatherCard weatherCard = (WeatherCard) card;
			// No animation on bind, so a recycled holder switches panes at once.
			showWeather(weatherCard, false);
			RelativeLayout.LayoutParams cardLayout;
			RelativeLayout.LayoutParams todayCardLayout;
			int cardSpacing = Utils.dpToPx(context, 15);
			if (!Utils.isPortrait(context)) {
				// The local shadows the field, making the card 15dp narrower than 600dp. For
				// example, 1200 px minus 30 px gives 1170, and on a 1920 px wide screen the start
				// margin is (1920 - 1170) / 2 = 375.
				int cardWidth = this.cardWidth - cardSpacing;
				int screenWidth = Utils.getScreenSize(context)[0];
				int cardMarginStart = (screenWidth - cardWidth)/2;
				cardLayout = new RelativeLayout.LayoutParams(cardWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				cardLayout.setMargins(cardMarginStart,0,0,0);
				todayCardLayout = new RelativeLayout.LayoutParams(cardWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The today card shares the weather card's start margin and adds the spacing at
				// the top and end.
				todayCardLayout.setMargins(cardMarginStart, cardSpacing,cardSpacing, 0);

			} else {
				cardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				cardLayout.setMargins(0, 0, 0, 0);
				todayCardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				todayCardLayout.setMargins(cardSpacing, cardSpacing,cardSpacing, 0);
			}
			weatherRoot.setLayoutParams(cardLayout);
			todayCardLayout.addRule(RelativeLayout.BELOW, R.id.weather_main_root);
			weatherTodayContainer.setLayoutParams(todayCardLayout);


		}
	}

	public void showWeather(final WeatherCard weatherCard, boolean animate)
	{
		// Permission is checked first, so a missing permission wins over disabled location
		// services.
		if(!PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			showLocationPermissionError();
		} else if (!Utils.isLocationEnabled(context)) {
			// The subtext is not set here, so it keeps the last message shown; a tap opens the
			// system location settings.
			errorLayout.setVisibility(View.VISIBLE);
			weatherHolder.setVisibility(View.GONE);
			gettingLocationLayout.setVisibility(View.GONE);
			errorLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS) ;
					context.startActivity(myIntent);
				}
			});
		} else {
			errorLayout.setVisibility(View.GONE);
			weatherHolder.setVisibility(View.VISIBLE);
			if(weatherCard.isObserved()) {
				if(animate) {
					// The weather is rendered while the pane is still at alpha 0, so the flip-in
					// starts from an invisible pane that already holds the new values.
					if(gettingLocationLayout.getVisibility() == View.VISIBLE) {
						renderWeather(weatherCard);
						weatherHolder.setAlpha(0.0f);
						weatherHolder.setVisibility(View.VISIBLE);
						flipViews(gettingLocationLayout, weatherHolder);
					} else {
						// The comparison uses the current unit setting; an unchanged temperature
						// re-renders silently, and a changed one blinks.
						if(weatherTemperature.getText().toString().equalsIgnoreCase(formatTemperature(weatherCard))) {
							renderWeather(weatherCard);
						} else {
							blinkAndRender(weatherHolder,weatherCard);
						}
					}
				} else {
					renderWeather(weatherCard);
					gettingLocationLayout.setVisibility(View.GONE);
					weatherHolder.setVisibility(View.VISIBLE);
				}
			} else if (failed) {
				errorLayout.setVisibility(View.VISIBLE);
				weatherHolder.setVisibility(View.GONE);
			} else {
				gettingLocationLayout.setVisibility(View.VISIBLE);
				weatherHolder.setVisibility(View.GONE);
			}
		}
	}

	public void showLocationPermissionError() {
		// showMessage clears the click listener, so this listener must be set after it.
		showMessage(context.getString(R.string.dash_weather_location_permission_missing));
		errorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppGlobals.getSession().getEventBus().dispatchEvent(new StartEvent());
			}
		});
	}

	public void showLocationFailure() {
		// Unlike the permission error, this sets failed, so later binds without an observation
		// keep the message.
		failed = true;
		showMessage(context.getString(R.string.dash_weather_location_failure));
	}

	public void showNetworkFailure() {
		failed = true;
		showMessage(context.getString(R.string.dash_weather_network_failure));
	}

	/**
	 * A location update arrived without a position (accuracy 1): the location could not be read.
	 */
	public void showLocationUnavailable() {
		showLocationFailure();
	}

	/**
	 * No location is known yet: the permission error when it is missing, otherwise the
	 * getting-location pane until a reading arrives.
	 */
	public void showLocationPending() {
		if(!PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
			showLocationPermissionError();
		} else {
			// Clearing failed lets the next unobserved bind show the placeholder again.
			failed = false;
			errorLayout.setVisibility(View.GONE);
			weatherHolder.setVisibility(View.GONE);
			gettingLocationLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The weather request failed.
	 */
	public void showRequestFailed() {
		showNetworkFailure();
	}

	private void showMessage(String message) {
		weatherHolder.setVisibility(View.GONE);
		gettingLocationLayout.setVisibility(View.GONE);

		// Clears any earlier listener, so a tap no longer opens the settings screen or sends a
		// StartEvent after the message changes.
		errorLayout.setOnClickListener(null);
		errorLayout.setVisibility(View.VISIBLE);
		errorSubtext.setText(message);
	}

	public void renderWeather(final WeatherCard weatherCard)
	{
		// An empty phrase or "not available" (in any case) leaves whatever phrase was shown
		// before.
		if (!TextUtils.isEmpty(weatherCard.getPhrase()) && !weatherCard.getPhrase().equalsIgnoreCase("not available")) {
			weatherText.setText(weatherCard.getPhrase());
		}

		weatherTemperature.setText(formatTemperature(weatherCard));
		// A tap flips the session-wide unit flag and re-renders only the temperature from this
		// card; each render replaces the listener, so it follows the latest card.
		weatherTemperature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppGlobals.getSession().setTemperatureUnitSwapped(!(AppGlobals.getSession().isTemperatureUnitSwapped()));
				weatherTemperature.setText(formatTemperature(weatherCard));
			}
		});

		// -1 means no icon matches the code; the icon and the phrase are then both hidden.
		int resId = WeatherUtils.getWeatherIcon(weatherCard.getIconCode(), weatherCard.isDay());

		if(resId == -1) {
			weatherIcon.setVisibility(View.GONE);
			weatherText.setVisibility(View.GONE);
		} else {
			weatherIcon.setVisibility(View.VISIBLE);
			weatherText.setVisibility(View.VISIBLE);
			weatherIcon.setIconResource(context.getString(resId));
		}

		// The date comes from the device clock, not from the card.
		final SimpleDateFormat df = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_weather), AppGlobals.getLocale());
		String dateString = df.format(new Date());
		StringBuilder locationBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(weatherCard.getLocality())) {
			locationBuilder.append(weatherCard.getLocality());
		}
		weatherDate.setText(dateString);
		// The comma is added only when a locality is followed by an area or country. "Lyon" with
		// country "France" and no area gives "Lyon, France"; an admin area, when present, is used
		// instead of the country.
		if (locationBuilder.length() > 0 && (!TextUtils.isEmpty(weatherCard.getAdminArea()) || !TextUtils.isEmpty(weatherCard.getCountryName()))) {
			locationBuilder.append(", ");
		}
		if (!TextUtils.isEmpty(weatherCard.getAdminArea())) {
			locationBuilder.append(weatherCard.getAdminArea());
		} else if (!TextUtils.isEmpty(weatherCard.getCountryName())) {
			locationBuilder.append(weatherCard.getCountryName());
		}

		weatherLocation.setText(locationBuilder.toString() );
	}

	/**
	 * When the flag is swapped, the stored temperature is converted and truncated toward zero:
	 * metric 21 gives 21 * 1.8 + 32 = 69.8, shown as 69; imperial 70 gives 38 * 0.5556 ≈ 21.1,
	 * shown as 21.
	 */
	private String formatTemperature(final WeatherCard weatherCard) {
		String temperature;
		if(AppGlobals.getSession().isTemperatureUnitSwapped()) {
			if (weatherCard.isMetric()) {
				temperature = context.getString(R.string.dash_weather_text_weather, (int) (weatherCard.getTemperature() * 1.8 + 32));
			} else {
				int temp = weatherCard.getTemperature();
				temperature = context.getString(R.string.dash_weather_text_weather, (int) ((temp - 32) * 0.5555555555555556));
			}
		} else {
			temperature = context.getString(R.string.dash_weather_text_weather, weatherCard.getTemperature());
		}
		return temperature;
	}

	private void flipViews(final View fromView, View toView) {
		Animator out = AnimatorInflater.loadAnimator(context, R.animator.flip_out_to_bottom_animation);
		out.setTarget(fromView);

		Animator in = AnimatorInflater.loadAnimator(context,R.animator.flip_in_from_top_animation);
		in.setTarget(toView);

		// Both animators run together, and the source view is set to GONE only when they end, so
		// it stays laid out during the flip.
		AnimatorSet set2 = new AnimatorSet();
		set2.playTogether(in,out);
		set2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				fromView.setVisibility(View.GONE);
			}
		});
		set2.start();
	}
/**
 * The first blink animation hides the old values, the weather is re-rendered when it ends, and
 * then the second animation is played on the same view, so the new values appear between the two
 * halves.
 */
private  void	blinkAndRender(final View viewToRender, final WeatherCard weatherCard)
	{
		Animator out = AnimatorInflater.loadAnimator(context, R.animator.blink_in_animation);
		out.setTarget(viewToRender);
		out.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				renderWeather(weatherCard);
				Animator out = AnimatorInflater.loadAnimator(context,R.animator.blink_out_animation);
				out.setTarget(viewToRender);
				out.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		out.start();
	}

}
