package com.zensario.ai.domain;

/**
 * The two kinds of check: plain spelling versus full proofreading.
 */
public enum SpellCheckType {
    
    // check spelling 
    SPELL_CHECK,
    // proofreading
    PROOFREADING;
    
}
