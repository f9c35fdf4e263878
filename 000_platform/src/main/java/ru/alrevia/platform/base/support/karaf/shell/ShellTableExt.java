/*
 * Collects rows of arbitrary values and, on print, expands each one into as many Karaf table rows
 * as its tallest cell needs, then prints the wrapped ShellTable. Columns go straight to that
 * table, so they should be declared before print. Each RowExt only gathers values until print lays
 * them out.
 */
package ru.alrevia.platform.base.support.karaf.shell;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.ShellTable;

/**
 * Karaf's ShellTable with cells over several lines: a cell with "\n" prints one line per part and,
 * while splitLists is on, a list value prints one line per element.
 */
public class ShellTableExt {

    private final ShellTable table = new ShellTable();
    private final List<RowExt> rows = new ArrayList<>();
    private boolean splitLists = true;

    public Col column(String header) {
        return table.column(header);
    }

    public RowExt addRow() {
        RowExt row = new RowExt();
        rows.add(row);
        return row;
    }

    public ShellTableExt splitLists(boolean splitLists) {
        this.splitLists = splitLists;
        return this;
    }

    public void print(PrintStream out) {
        for (RowExt row : rows) {
            List<List<String>> cells = new ArrayList<>();
            // height starts at 1, so a row with no values still prints one blank line.
            int height = 1;
            for (Object value : row.content) {
                List<String> lines = new ArrayList<>();
                // A collection such as [a, b, c] gives three lines. With splitLists off, it prints
                // as its single toString text, split only at newlines. A null value prints as
                // "null".
                if (splitLists && value instanceof Collection) {
                    ((Collection<?>) value).forEach(o -> lines.add(String.valueOf(o)));
                } else {
                    lines.addAll(Arrays.asList(String.valueOf(value).split("\n")));
                }
                cells.add(lines);
                height = Math.max(height, lines.size());
            }
            for (int i = 0; i < height; i++) {
                List<Object> line = new ArrayList<>();
                for (List<String> cell : cells) {
                    line.add(i < cell.size() ? cell.get(i) : "");
                }
                table.addRow().addContent(line);
            }
        }
        table.print(out);
    }
}
