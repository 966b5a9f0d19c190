package de.braretix.gwt.user.client.ui;

import com.github.gwtbootstrap.client.ui.DropdownButton;

/**
 * The client's dropdown button (a Bootstrap button group with a menu of links).
 */
public class JucoDropdownButton extends DropdownButton {
}
