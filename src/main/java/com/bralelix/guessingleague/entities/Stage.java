/*
 * Plain holder for a stage's id and display name loaded from resources.
 */
package com.bralelix.guessingleague.entities;

public class Stage {
    public int id;
    public String name;
}
