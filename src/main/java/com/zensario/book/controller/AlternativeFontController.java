/*
 * Replaces the alternative fonts of one font with the ordered list an editor sends, in one
 * transaction.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.font.AlternativeFont;
import com.zensario.json.JsonArray;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.concurrent.atomic.AtomicInteger;

public class AlternativeFontController extends BaseController {

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void save(String fontId, JsonArray json) {
        Condition condition = new Condition();
        condition.addEqual("R_FONT", fontId);
        // All existing rows for the font are deleted first, so the array is the complete new set
        // and an empty array clears them.
        ModelQueries.delete(AlternativeFont.class, condition);

        // The lambda cannot reassign a local, so the counter lives in an AtomicInteger. It gives
        // R_SORT values 1, 2, 3 and so on in array order.
        AtomicInteger counter = new AtomicInteger(0);
        json.forEachObject(item -> {
            AlternativeFont font = new AlternativeFont(fontId, item.getString("id"), item.getInt("scale"));
            font.setAttribute("R_SORT", Integer.valueOf(counter.incrementAndGet()));
            font.save();
        });
    }
}
