/*
 * Subclasses add entries to the shared list in defineRestrictions, and build runs that step and
 * returns the list as an array.
 */
package com.taltato.common.setting;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRestrictionBuilder {

    protected List<Restriction> restrictions = new ArrayList<>();

    public Restriction[] build(){
        defineRestrictions();
        return restrictions.toArray(new Restriction[0]);
    }

    protected abstract void defineRestrictions();
}
