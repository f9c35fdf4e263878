package ru.alrevia.platform.base.support.karaf.shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of ShellTableExt; its cells are laid out when the table prints.
 */
public class RowExt {

    /**
     * Package-private so ShellTableExt can read the cells when it prints.
     */
    final List<Object> content = new ArrayList<>();

    public void addContent(List<Object> data) {
        content.addAll(data);
    }

    /**
     * A List<Object> argument resolves to the other overload, giving one cell per element. Other
     * lists land here as a single cell.
     */
    public void addContent(Object... data) {
        addContent(Arrays.asList(data));
    }
}
