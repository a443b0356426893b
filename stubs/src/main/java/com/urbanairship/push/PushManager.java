// Stand-in for the Urban Airship SDK's PushManager, which can't run here (channels live on the
// vendor's servers). Plain: one channel id made on this device, and the channel's tags in memory.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {

    private final String channelId = UUID.randomUUID().toString();
    private final Set<String> tags = new HashSet<String>();

    public String getChannelId() {
        return channelId;
    }

    public synchronized Set<String> getTags() {
        return new HashSet<String>(tags);
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    synchronized void setTags(Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
    }
}
