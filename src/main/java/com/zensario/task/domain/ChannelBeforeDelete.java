/*
 * Model action attached to Channel through @OnSave: deletes the channel's publishing record if one
 * exists, then its category mappings, then the access-control entries naming it as subject.
 */
package com.zensario.task.domain;

import com.zensario.book.domain.Publishing;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

public class ChannelBeforeDelete implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		Channel channel = (Channel) model;
		Publishing publishing = channel.getPublishing();
		if (publishing != null) {
			publishing.delete();
		}
		CategoryMap.deleteByChannel(channel);
		AccessControlHelper.revokeBySubject(channel);
	}

}
