/*
 * Callback contract for opening a screen by name, with a deep flag.
 */
package com.elrenor.backpackmodforminecraftpe.interfaces;

public interface NavigationListener {
    void openScreen(String name, boolean isDeep);
}
