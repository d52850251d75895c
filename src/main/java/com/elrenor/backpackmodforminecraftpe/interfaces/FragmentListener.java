/*
 * Callback contract for switching fragments by tag, optionally onto the back stack.
 */
package com.elrenor.backpackmodforminecraftpe.interfaces;

public interface FragmentListener {
    void changeFragment(String fragmentTag, boolean addBackStack, String title, String desc);
}
