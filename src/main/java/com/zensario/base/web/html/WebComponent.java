package com.zensario.base.web.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.WebBean;

/**
 * 페이지에 통합될 수 있는 HTML 컴포넌트를 정의합니다.
 */
public abstract class WebComponent implements WebBean {

    /**
     * 컴포넌트의 HTML 내용을 출력합니다.
     *
     * @return : 컴포넌트 HTML 내용
     */
    public String getText() {
        XmlWriter writer = new XmlWriter();
        renderText(writer);
        return writer.toString();
    }

    /**
     * Default renders nothing; subclasses override to emit their HTML.
     */
    public void renderText(XmlWriter writer) {
    }

    @Override
    public String toString() {
        return getText();
    }
}
