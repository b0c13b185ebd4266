/*
 * A further provider class for the same note widget, with no behavior of its own.
 */
package com.ixvezo.desknote.widget.provider;

public class NoteWidgets extends NoteWidget {}
