package rs.core.data;

import java.util.ArrayList;
import java.util.List;

/** What went wrong while SuperUser applied a device configuration: one line per failed operation. */
public class ScriptResult {
    public final List<String> errors = new ArrayList<>();
}
