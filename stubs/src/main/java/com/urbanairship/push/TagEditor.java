// Stand-in for the Urban Airship SDK's TagEditor, which can't run here: changes to the channel's
// tags, made in memory on apply().
package com.urbanairship.push;

import java.util.Set;

public class TagEditor {

    private final PushManager pushManager;
    private final Set<String> tags;

    TagEditor(PushManager pushManager) {
        this.pushManager = pushManager;
        this.tags = pushManager.getTags();
    }

    public TagEditor addTag(String tag) {
        tags.add(tag);
        return this;
    }

    public TagEditor addTags(Set<String> newTags) {
        tags.addAll(newTags);
        return this;
    }

    public TagEditor clear() {
        tags.clear();
        return this;
    }

    public void apply() {
        pushManager.setTags(tags);
    }
}
