/*
 * Self-typed base for components such as UIMessage and UIScript.
 */
package com.zensario.html.component;

import com.zensario.html.Html;

public abstract class UIComponent<T extends UIComponent<?>> extends Html {
}
