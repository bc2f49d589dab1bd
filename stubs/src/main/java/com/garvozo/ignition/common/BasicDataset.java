// Stand-in for the client platform's plain, serializable dataset.
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BasicDataset implements Dataset, Serializable {
    private final List<String> columnNames;
    private final List<Object[]> rows;

    public BasicDataset(List<String> columnNames, List<Object[]> rows) {
        this.columnNames = List.copyOf(columnNames);
        this.rows = rows;
    }

    /**
     * Copies another dataset.
     */
    public BasicDataset(Dataset dataset) {
        this(dataset.getColumnNames(), new ArrayList<>());
        for (int row = 0; row < dataset.getRowCount(); row++) {
            Object[] values = new Object[getColumnCount()];
            for (int column = 0; column < values.length; column++) {
                values[column] = dataset.getValueAt(row, column);
            }
            rows.add(values);
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
