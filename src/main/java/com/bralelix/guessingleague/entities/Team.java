/*
 * Plain holder for team data loaded from resources, including the drawable logo id.
 */
package com.bralelix.guessingleague.entities;

public class Team {
    public int id;
    public String name;
    public int logoResId;
    public String location;
    public String stadium;
}
