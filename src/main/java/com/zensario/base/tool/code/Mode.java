package com.zensario.base.tool.code;

/**
 * Mode enum
 */
enum Mode {
    /**
     * In default, which is the normal mode. HTML / XML code usually stay in this mode.
     */
    DEFAULT,
    
    /**
     * In css selector mode.
     */
    CSS_SELECTOR,
    
    /**
     * In css name mode.
     */
    CSS_NAME,
    
    /**
     * In css value mode.
     */
    CSS_VALUE,
    
    /**
     * In an opened xml tag.
     */
    XML_TAG_OPENED,
    
    /**
     * In xml tag attribute name mode. 
     */
    XML_ATTRIBUTE_NAME,
    
    /**
     * In xml tag attribute value mode.
     */
    XML_ATTRIBUTE_VALUE,
}
