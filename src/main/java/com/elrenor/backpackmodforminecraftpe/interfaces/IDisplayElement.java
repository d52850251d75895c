/*
 * Single-method contract for implementers that can display an element.
 */
package com.elrenor.backpackmodforminecraftpe.interfaces;

public interface IDisplayElement {
    void displayElement();
}
