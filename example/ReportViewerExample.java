import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.reporting.components.ReportViewer;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JFrame;

/**
 * Starts the report viewer as the client platform does: a client context on example/project (or the folder given as
 * the first argument), the viewer on Sales/Summary in a window, started with that context and shut down when the
 * window closes.
 */
public class ReportViewerExample {
    public static void main(String[] args) {
        // Swing components are built and started on the event dispatch thread.
        EventQueue.invokeLater(() -> {
            ReportViewer viewer = new ReportViewer();
            viewer.setReportPath("Sales/Summary");

            JFrame frame = new JFrame("Report Viewer");
            // JFrame runs window listeners before applying EXIT_ON_CLOSE, so shutdownComponent
            // still runs before the JVM exits.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    viewer.shutdownComponent();
                }
            });
            frame.add(viewer);
            frame.setSize(700, 760);
            frame.setVisible(true);

            // A relative project folder resolves against the working directory.
            viewer.startupComponent(new ClientContext(Path.of(args.length > 0 ? args[0] : "example/project")));
        });
    }
}
