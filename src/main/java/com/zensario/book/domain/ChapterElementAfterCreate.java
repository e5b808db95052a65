package com.zensario.book.domain;

import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;
import com.zensario.task.domain.Todo;

public class ChapterElementAfterCreate implements ModelAction {

    @Override
    public final <M extends Model> void apply(final M model) {
        final ChapterElement element = (ChapterElement) model;
        if ("proofreading".equals(element.getType())) {
            new Todo(element).save();
        }
    }

}
