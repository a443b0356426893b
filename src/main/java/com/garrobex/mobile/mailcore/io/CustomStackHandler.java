/*
 * Turns stack (smart folder) responses into provider operations on the stack table and related
 * tables, with the action chosen by the mode set at construction. buildOperationsFromArray
 * validates the first response object and dispatches. Mode 0 updates one stack's query, 1 and 2
 * insert or update a single stack from constructor fields, 3 deletes one stack, 4 and 5 rebuild
 * the whole stack table through processStacks, and 6 only gathers loaded stacks. processStacks
 * reads the current rows through the ContentResolver to carry over local values and to detect
 * query and asset changes. Outcomes such as the query, stack id and SmartFolder lists stay in
 * fields for the caller to read after building, and mode also decides in addStackUpsert whether a
 * row is inserted or updated.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.SmartFolder;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.LowWatermarkColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackGidColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomStackHandler extends BaseResponseHandler {

    /**
     * Filled from the response in mode 0 and exposed by getQuery.
     */
    String query;
    String stackId;
    String name;
    String froms;
    String tos;
    String keyword;
    int viewType;
    int folders;
    String color;
    String cover;
    String icon;
    String assetId;
    String stackKey;
    /**
     * Created by processStacks and collectActiveStacks, so it is null until one of them runs.
     */
    List<SmartFolder> updatedStacks;
    /**
     * Created only by processStacks, so it stays null in mode 6 unless an earlier call set it.
     */
    List<SmartFolder> changedStacks;
    int mode = 0;

    /**
     * Leaves stackId and the stack fields unset; modes 4, 5 and 6 read their data from the
     * response instead.
     */
    public CustomStackHandler(int mode, String stackKey) {
        super(MailProviderContract.authority);
        this.stackKey = stackKey;
        this.mode = mode;
    }

    /**
     * Supplies the values that modes 1 and 2 write through addStackUpsert. The query is not among
     * them and comes from the response.
     */
    public CustomStackHandler(int _mode, String _stackId, String _name, int _viewType, String _froms, String _tos, String _keyword, String _color, String _cover, String _assetId, String _icon, int _folders) {
        super(MailProviderContract.authority);
        mode = _mode;
        stackId = _stackId;
        name = _name;
        viewType = _viewType;
        froms = _froms;
        tos = _tos;
        keyword = _keyword;
        color = _color;
        cover = _cover;
        icon = _icon;
        folders = _folders;
        assetId = _assetId;
    }

    /**
     * Gives only the id, which is all that mode 0's query update and mode 3's delete read.
     */
    public CustomStackHandler(String _stackId, int _mode) {
        super(MailProviderContract.authority);
        stackId = _stackId;
        mode = _mode;
    }


    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(
            JSONArray response, ContentResolver cr) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            if (response != null) {
                // Only the first element of the response array is used.
                JSONObject obj = response.getJSONObject(0);
                if (validateResponse(obj)) {
                    if (mode == 0) {
                        query = obj.optString("query");
                        // The update is queued only when both the returned query and the known
                        // stackId are non-empty.
                        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(stackId))
                            addQueryUpdate(operations, stackId, query);
                    } else {
                        JSONObject stack = obj.optJSONObject("stack");
                        switch (mode) {
                            case 1: // Add
                            case 2: // update
                                if (stack != null) {
                                    String idStack = stack.optString("id");
                                    // Defaults to null here, not to the empty string optString
                                    // gives elsewhere, so a missing query is stored as null.
                                    String query = stack.optString("query", null);
                                    // Use the stack id returned by the server if there is one
                                    if (!TextUtils.isEmpty(idStack)) {
                                        stackId = idStack;
                                    }
                                    // addStackUpsert returns the stackId field, which was just set
                                    // above, so this assignment leaves it unchanged. Mode 1
                                    // inserts a row, and mode 2 updates the row matching that id.
                                    stackId = addStackUpsert(operations, stackId, name, viewType, froms, tos,
                                            keyword, query, cover, assetId, color, icon, folders);

                                }
                                break;
                            case 3: // Delete
                                // Removes only the stack row; item and folder rows are left as
                                // they are.
                                addStackDelete(operations, stackId);
                                break;
                            case 4:
                            case 5: // 5 - load/update smart folders (stacks)
                                processStacks(cr, operations, obj);
                                break;
                            case 6: // Load active stacks
                                collectActiveStacks(obj);
                                break;
                        }
                    }
                }
            }
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return operations;
    }

    private void processStacks(ContentResolver cr, ArrayList<ContentProviderOperation> operations, JSONObject obj) {
        JSONArray array = obj.optJSONArray("stacks");
        // Both lists are reset on every call, even when the response holds no stacks.
        updatedStacks = new ArrayList<>();
        changedStacks = new ArrayList<>();
        if (array != null && array.length() > 0) {
            // Marks where this call's operations begin so the catch can roll them back.
            int opsStart = operations.size();

            try {
                SmartFolder cur;

                HashMap<String, String> colorsMap = new HashMap<>();
                HashMap<String, String> coverMap = new HashMap<>();
                HashMap<String, String> iconMap = new HashMap<>();
                HashMap<String, String> queryMap = new HashMap<>();
                HashMap<String, String> assetIdsMap = new HashMap<>();

                // Snapshots the existing rows by stack_id. If the cursor is null the maps stay
                // empty, so nothing is carried over and no change is detected.
                Cursor c = cr.query(StackColumns.contentUri, StackColumns.projection, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String id = c.getString(c.getColumnIndex("stack_id"));
                            String color = c.getString(c.getColumnIndex("color"));
                            String icon = c.getString(c.getColumnIndex("icon"));
                            String cover = c.getString(c.getColumnIndex("cover"));
                            String assetId = c.getString(c.getColumnIndex("asset_id"));
                            String query = c.getString(c.getColumnIndex("query"));
                            colorsMap.put(id, color);
                            coverMap.put(id, cover);
                            iconMap.put(id, icon);
                            queryMap.put(id, query);
                            assetIdsMap.put(id, assetId);

                        } while (c.moveToNext());
                    }
                    c.close();
                }


                // The delete-all is queued ahead of the inserts so they repopulate an empty table.
                // Stacks absent from the response, or skipped for lacking an id or name, are
                // therefore dropped. On a JSONException later in the loop, the delete-all and the
                // stacks processed so far are removed from operations again.
                addAllStacksDelete(operations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject stack = array.getJSONObject(i);

                    // Built before the id and name check, but a skipped stack never reaches either
                    // list.
                    cur = new SmartFolder(stack);

                    String name = stack.optString("name");
                    String id = stack.optString("id");
                    String query = stack.optString("query");
                    int view_type = stack.optInt("category", 7);
                    String assetId = stack.optString("assetId", null);
                    String froms = null;
                    String tos = null;
                    String keyword = null;
                    int folders = 0;

                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name))
                        continue;
                    JSONObject filters = stack.optJSONObject("filters");
                    if (filters != null) {
                        JSONArray _froms = filters.optJSONArray("from");
                        if (_froms != null && _froms.length() > 0) {
                            froms = _froms.toString();
                        }

                        JSONArray _tos = filters.optJSONArray("to");
                        if (_tos != null && _tos.length() > 0) {
                            tos = _tos.toString();
                        }

                        JSONArray _subjects = filters.optJSONArray("subject");
                        if (_subjects != null && _subjects.length() > 0) {
                            keyword = _subjects.toString();
                        }
                        folders = filters.optInt("folders");

                    }
                    String color = stack.optString("color");
                    String icon = stack.optString("iconId");
                    // The server's color and icon win; the stored value fills in only when the
                    // server's is empty and a row with this id existed.
                    if (TextUtils.isEmpty(color) && colorsMap.containsKey(id)) {
                        color = colorsMap.get(id);
                    }
                    if (TextUtils.isEmpty(icon) && iconMap.containsKey(id)) {
                        icon = iconMap.get(id);
                    }
                    // Cover never comes from the response; it is only carried over from the
                    // existing row.
                    String cover = null;
                    if (coverMap.containsKey(id)) {
                        cover = coverMap.get(id);
                    }

                    // Applies only to a stack that already had a non-null query. A new stack is
                    // never treated as changed, while a missing query in the response (optString
                    // gives "") counts as a change from a stored one.
                    if (queryMap.get(id) != null && !queryMap.get(id).equals(query)) {
                        // Query is changed - delete existing stack folder and items, add to changed list
                        addFolderDelete(operations, name);
                        addStackItemsDelete(operations, id);
                        changedStacks.add(cur);
                    }

                    String oldId = assetIdsMap.get(id);

                    // If stack asset is added or changed we need to update to reflect the change
                    if (mode == 5 || (TextUtils.isEmpty(oldId) && !TextUtils.isEmpty(assetId)) || (!TextUtils.isEmpty(oldId) && !TextUtils.isEmpty(assetId) && !oldId.equals(assetId))) {
                        updatedStacks.add(cur);
                    }

                    // An asset that was removed on the server drops the carried-over cover.
                    if (!TextUtils.isEmpty(oldId) && TextUtils.isEmpty(assetId))
                        cover = null;

                    // Always an insert, since only modes 4 and 5 reach here.
                    addStackUpsert(operations, id, name, view_type, froms, tos, keyword, query, cover, assetId, color, icon, folders);
                }
            } catch (JSONException e) {
                Logger2.error("CustomStackHandler", "Exception parsing stacks list " + e.toString());
                // Removes the delete-all and every operation after it, leaving any operations that
                // were queued before this call.
                operations.subList(opsStart, operations.size()).clear();
                updatedStacks.clear();
                changedStacks.clear();

            }
        }
    }

    /**
     * Resets only updatedStacks and adds only stacks reporting isLoaded. On a JSONException, the
     * stacks gathered so far are kept.
     */
    private void collectActiveStacks(JSONObject obj) {
        JSONArray array = obj.optJSONArray("stacks");
        updatedStacks = new ArrayList<>();
        if (array != null && array.length() > 0) {

            try {
                SmartFolder cur;

                for (int i = 0; i < array.length(); i++) {
                    JSONObject stack = array.getJSONObject(i);

                    cur = new SmartFolder(stack);
                    if (cur.isLoaded()) {
                        updatedStacks.add(cur);
                    }

                }
            } catch (JSONException e) {
                Logger2.error("CustomStackHandler", "Exception parsing stacks list error:" + e.toString());

            }
        }
    }

    public void addQueryUpdate(ArrayList<ContentProviderOperation> ops, String stackId, String query) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newUpdate(StackColumns.contentUri);
        builder.withSelection("stack_id=?", new String[]{"" + stackId});

        builder.withValue("query", query);
        // Stamps the row with the current time in milliseconds.
        builder.withValue("updated", System.currentTimeMillis());
        ops.add(builder.build());

    }

    public void addStackDelete(ArrayList<ContentProviderOperation> ops, String stackId) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newDelete(StackColumns.contentUri);
        builder.withSelection("stack_id=?", new String[]{"" + stackId});

        ops.add(builder.build());

    }

    private void addAllStacksDelete(ArrayList<ContentProviderOperation> ops) {
        ContentProviderOperation.Builder builder;
        // With no selection, this deletes every row in the stack table.
        builder = ContentProviderOperation.newDelete(StackColumns.contentUri);

        ops.add(builder.build());
    }


    private void addFolderDelete(ArrayList<ContentProviderOperation> ops, String name) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newDelete(LowWatermarkColumns.contentUri);
        // Targets the low-watermark row whose internal name is the fixed prefix followed by the
        // stack name, using the name from the response.
        builder.withSelection("folder_internal_name=?", new String[]{"__alto.user.stack__" + name});
        ops.add(builder.build());
    }

    private void addStackItemsDelete(ArrayList<ContentProviderOperation> ops, String stackId) {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newDelete(StackGidColumns.contentUri);
        builder.withSelection("stack_id=?", new String[]{"" + stackId});
        ops.add(builder.build());
    }

    /**
     * Modes 1, 4 and 5 insert a row; any other mode, in practice 2, updates the row whose stack_id
     * matches. The return value is the stackId field, not the parameter, and processStacks ignores
     * it.
     */
    public String addStackUpsert(ArrayList<ContentProviderOperation> ops, String stackId, String name, int viewType, String froms, String tos, String keyword, String query, String cover, String assetId, String color, String icon, int folders) {
        ContentProviderOperation.Builder builder;
        if (mode == 1 || mode == 4 || mode == 5) {
            builder = ContentProviderOperation.newInsert(StackColumns.contentUri);
        } else {
            builder = ContentProviderOperation.newUpdate(StackColumns.contentUri);
            builder.withSelection("stack_id=?", new String[]{"" + stackId});

        }
        builder.withValue("stack_id", stackId);
        builder.withValue("name", name);
        builder.withValue("view_type", viewType);
        builder.withValue("froms", froms);
        builder.withValue("tos", tos);
        builder.withValue("keyword", keyword);
        builder.withValue("query", query);
        builder.withValue("color", color);
        builder.withValue("icon", icon);
        builder.withValue("cover", cover);
        builder.withValue("asset_id", assetId);
        builder.withValue("folders", folders);
        builder.withValue("updated", System.currentTimeMillis());

        ops.add(builder.build());

        return this.stackId;
    }

    public String getQuery() {
        return query;
    }

    public String getStackId() {
        return stackId;
    }

    /**
     * Null until processStacks or collectActiveStacks has run.
     */
    public List<SmartFolder> getUpdatedStacks() {
        return updatedStacks;
    }

    public List<SmartFolder> getChangedStacks() {
        return changedStacks;
    }
}
