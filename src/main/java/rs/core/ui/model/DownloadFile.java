/*
 * An empty class that declares no fields, constructors or methods.
 */
package rs.core.ui.model;

public class DownloadFile {
}
