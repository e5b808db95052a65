package com.zensario.model.annotation;

import com.zensario.model.Model;

/** Action applied to a model instance. */
public interface ModelAction {
    <M extends Model> void apply(M model);
}
