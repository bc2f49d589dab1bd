// Stand-in for the client platform's dataset: a table of named columns.
package com.garvozo.ignition.common;

import java.util.List;

public interface Dataset {
    int getColumnCount();

    List<String> getColumnNames();

    int getRowCount();

    Object getValueAt(int row, int column);
}
