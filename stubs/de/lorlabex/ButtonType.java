/*
 * Stand-in for the maker's Swing styling library, which no registry serves: only the constant
 * that PKV uses.
 */
package de.lorlabex;

/**
 * Button styles of the macOS look and feel.
 */
public enum ButtonType {
	square
}
