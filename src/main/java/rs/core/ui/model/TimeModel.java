/*
 * An empty class with no fields, constructors or methods declared.
 */
package rs.core.ui.model;

public class TimeModel {
}
