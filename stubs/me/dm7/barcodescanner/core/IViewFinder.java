/*
 * Stand-in for IViewFinder of the me.dm7.barcodescanner library (served by no registry here):
 * the type of the view drawn over the camera preview.
 */
package me.dm7.barcodescanner.core;

/**
 * Declares no methods, unlike the library's interface.
 */
public interface IViewFinder {
}
