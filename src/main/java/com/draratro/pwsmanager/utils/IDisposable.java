/*
 * Interface with a single no-argument dispose method for implementers.
 */
package com.draratro.pwsmanager.utils;

public interface IDisposable {
    public void dispose();
}
