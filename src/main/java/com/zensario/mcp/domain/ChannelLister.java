/*
 * Lists the work channels the request user can access, giving only id, name and type for each.
 */
package com.zensario.mcp.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.json.JsonObject;
import com.zensario.task.domain.ChannelType;
import com.zensario.task.domain.Channels;

import java.util.logging.Logger;

public class ChannelLister {

    private static final Logger logger = Logger.getLogger(ChannelLister.class.getName());

    public static JsonObject listChannels() {
        User user = RequestContext.getUser();

        logger.info(String.format("get_channels_by_%s", user));

        return JsonResponse.buildResponse(el -> {
            el.putArray("channels", (array) -> {
                // listAccessibleChannels decides which channels are candidates, and this loop only
                // narrows them by type. A user with no work channels gets an empty channels array.
                Channels.listAccessibleChannels(user).forEach(channel -> {
                    // only work channels are listed
                    if (channel.getType() == ChannelType.WORK) {
                        array.addObject((so) -> {
                            so.putString("id", channel.getId());
                            so.putString("name", channel.getName());
                            so.putEnum("type", channel.getType());
                        });
                    }
                });
            });
        });
    }


}
