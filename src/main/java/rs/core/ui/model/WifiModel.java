/*
 * An empty class: it declares no fields, constructors or methods.
 */
package rs.core.ui.model;

public class WifiModel {
}
