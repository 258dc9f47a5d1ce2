/*
 * Abstract receiver of thermal status lists with extras, bound at construction to the unit names
 * it covers.
 */
package com.taltato.thermal;

import android.os.Bundle;

import java.util.List;

public abstract class NtThermalMitigationCallback {
    public final String[] units;
    protected NtThermalMitigationCallback(String[] units) {
        this.units = units;
    }
    public abstract void onThermalStatus(List<ThermalInfo> unit, Bundle extras);
}
