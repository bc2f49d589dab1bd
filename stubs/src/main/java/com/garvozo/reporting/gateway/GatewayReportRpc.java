// Stand-in for the reporting module's gateway side: parameters and named queries run over JDBC at gateway.db.url.
package com.garvozo.reporting.gateway;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportDataSource;
import com.garvozo.reporting.common.resource.ReportParameter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayReportRpc implements ReportRpc {
    @Override
    public ReportExecutionData getReportData(String projectName, String reportPath, ReportDataConfiguration config,
                                             Map<String, Object> parameters, Map<String, Object> extraConfigs,
                                             boolean auditable) {
        Map<String, Object> data = new HashMap<>();
        List<String> errors = new ArrayList<>();
        for (ReportParameter param : config.getParameters()) {
            Object value = (parameters != null) ? parameters.get(param.getName()) : null;
            data.put(param.getName(), (value != null) ? value : param.getDefaultValue());
        }
        for (ReportDataSource datasource : config.getDatasources()) {
            Object sql = extraConfigs.get(datasource.getKey());
            if (sql == null) {
                errors.add(datasource.getKey() + ": no named query at " + datasource.getQueryPath());
                continue;
            }
            try {
                data.put(datasource.getKey(), query(sql.toString()));
            } catch (SQLException e) {
                errors.add(datasource.getKey() + ": " + e.getMessage());
            }
        }
        return new ReportExecutionData(data, errors);
    }

    private static BasicDataset query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(System.getProperty("gateway.db.url"));
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int column = 1; column <= meta.getColumnCount(); column++) {
                columns.add(meta.getColumnLabel(column));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int column = 0; column < row.length; column++) {
                    row[column] = rs.getObject(column + 1);
                }
                rows.add(row);
            }
            return new BasicDataset(columns, rows);
        }
    }
}
