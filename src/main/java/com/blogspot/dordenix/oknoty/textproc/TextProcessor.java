/*
 * Contract for one step that maps input text to rewritten text.
 */
package com.blogspot.dordenix.oknoty.textproc;

public interface TextProcessor {
    public String process(final String text);
}
