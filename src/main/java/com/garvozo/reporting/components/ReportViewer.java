/*
 * Finds a report resource in the current project by path, turns its declared parameters into
 * dynamic properties, fetches the report data over RPC and generates the document off the event
 * thread, then shows it in a scrollable viewer with zoom and page controls and a popup menu for
 * printing and exporting. loadReport resolves resourceId and shows the loading pane, then
 * schedules reportRunner, which creates a ReportLoader. The loader's constructor deserializes the
 * resource and snapshots the parameter values, doInBackground fetches the data and generates the
 * document, and done installs the result only if that loader is still the latest one. A project
 * resource listener, registered in onStartup, reloads the report when the bound resource changes.
 * onShutdown removes that listener and sets a flag that makes later fetch results and file writes
 * do nothing. The license state decides whether exports are allowed and whether generated pages
 * get a watermark.
 */
package com.garvozo.reporting.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.reporting.ErrorableContentPanel;
import com.garvozo.reporting.client.NamedQueryUtils;
import com.garvozo.reporting.common.api.ReportRenderContext;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.rm.base.ReportMill;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.viewer.RMViewer;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Declares the inherited "enabled" property as removed for this component, with no renames.
 */
@PropertyAmendments(
    removals = @PropRemoved("enabled"),
    renames = {}
)
public class ReportViewer extends AbstractVisionPanel implements ExtensibleComponent {
    // Category given to every parameter descriptor built from the report resource, both when it is
    // created and through its "prop.category" value.
    public static final String CAT_REPORTING = "Report Parameters";
    // Name of the event fired by setReportLoading; each popup menu item listens for it and
    // disables itself while the value is true.
    private static final String REPORT_LOADING_PROPERTY = "reportLoading";

    // Marked transient so the logger is excluded from serialization; it is created in the
    // constructor.
    private final transient LoggerEx log;

    // Created in onStartup and removed in onShutdown; it is null before the first startup.
    private ReportViewerProjectChangeListener reportChangeListener;

    // Created once, by the first successful ReportLoader.done, and reused after that; many methods
    // treat null as "no report shown yet".
    private RMViewer reportView;
    private ErrorLoadingPane errorLoadingPane;
    // Latest loader started by reportRunner; a loader's done compares itself to this field and
    // drops its result when a newer loader has replaced it.
    private ReportLoader reportLoader;
    // Set by loadReport when a project resource's sub-path matches reportPath ignoring case, and
    // null otherwise; printing and every export require it to be non-null.
    private ProjectResourceId resourceId;
    private String reportPath;
    protected JPopupMenu popupMenu;
    protected ControlsPanel controls;
    private LoadingPane loadingPane;

    // Stacks loadingPane, errorLoadingPane and scrollPane on top of each other through
    // OverlayLayout, so toggling their visibility chooses which one the user sees.
    private JPanel overlayPanel = new JPanel(); //serves as a holder
    // Replaced by a new scroll pane around reportView after each successful load.
    private JScrollPane scrollPane;

    // Base name offered by the popup menu's save actions; invalid characters are stripped and the
    // extension is appended when the item is clicked.
    private String suggestedFilename = "report";
    // Captured in onStartup, while checkExpirationAccess and watermarkIfTrial query the license
    // state again every time they run.
    private LicenseState state;

    private Map<String, ExtensionFunction> extensionFunctions;


    private JPanel reportHolder;
    private ErrorableContentPanel errContentPanel;
    // Errors reported by the last ReportExecutionData; they are shown again on startup and after
    // each load.
    private List<String> errors = new ArrayList<>();
    // Kept between 0.01 and 10 by setZoomFactor, and only applied to the view while fitPanel is
    // false.
    private float zoomLevel = 1.0f;
    private boolean fitPanel = false;
    private Color panelBackground;
    private boolean showControls = true;
    // One-based page number, while RMViewer uses zero-based indexes, so page 3 is selected as
    // index 2.
    private int currentPage = 1;
    private boolean reportLoading = false;

    // Set by onShutdown and cleared by onStartup; while it is true, doInBackground discards
    // fetched data and writeBytes skips writing.
    private boolean shutdown = false;

    // Built in initMenu. clearAndShowErrorPane disables these items, and their reportLoading
    // listener enables them when loading ends.
    JPopupMenu menu;
    JMenuItem print, pdf, html, png, xlsx;

    // Keyed by parameter name; the TreeMap keeps getProperties in name order, for example "end"
    // before "start".
    private TreeMap<String, DynamicPropertyDescriptor> parameterValues = new TreeMap<>();
    // True only while setCurrentPage runs, so the viewer's selectedPage event caused by its own
    // setSelectedPageIndex call does not call setCurrentPage again.
    private boolean lockout = false;
    // Turns the viewer's zero-based selectedPage into a one-based page number, so a user scrolling
    // to index 4 sets currentPage to 5.
    private final PropertyChangeListener selectedPageListener = pce -> {
        if (!lockout) {
            int newPage = (int) pce.getNewValue();
            setCurrentPage(newPage + 1);
        }
    };

    // Only builds the UI; no report loads until onStartup, because loadReport does nothing while
    // context is null.
    public ReportViewer() {
        super(new BorderLayout());
        log = VisionModule.getLogger("reporting.Components.Viewer");
        this.init();
    }

    // The report is loaded before the listener is registered, and the errors kept from the last
    // load are shown again.
    @Override
    public void onStartup() {
        state = context.getLicenseState("com.garvozo.reporting");
        loadReport();
        reportChangeListener = new ReportViewerProjectChangeListener();
        context.getProject().addProjectResourceListener(reportChangeListener);
        errContentPanel.updateAndShowErrors(errors);
        shutdown = false;

    }

    // The shutdown flag is set before the listener is removed, so a loader that is still running
    // returns null and leaves the view unchanged.
    @Override
    public void onShutdown() {
        shutdown = true;
        if (context != null) {
            context.getProject().removeProjectResourceListener(reportChangeListener);
        }
    }

    // Returns the descriptors in key order, because parameterValues is a TreeMap.
    @Override
    public DynamicPropertyDescriptor[] getProperties() {
        return parameterValues.values().toArray(new DynamicPropertyDescriptor[0]);
    }

    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return parameterValues;
    }

    @Override
    public void setDynamicProps(@Nullable TreeMap<String, DynamicPropertyDescriptor> map) {
        // Replaces the map object itself rather than copying its entries, and a null argument
        // becomes an empty map.
        this.parameterValues = (map != null) ? map : new TreeMap<>();
    }

    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        // Only parameters of the loaded report with a value different from the stored one pass
        // this check. Each change notifies the superclass, stores the value and calls loadReport,
        // so every changed value starts a reload.
        if (isPropertyDefined(name) && !Objects.equals(value, parameterValues.get(name).getValue())) {
            super.setPropertyValue(name, value);
            log.debugf("Setting property %s=%s", name, value);
            parameterValues.get(name).setValue(value);
            loadReport();
        }
    }

    // Stores the value without notifying the superclass and without reloading; the next loadReport
    // reads it through generateReportParamMap.
    public void setPropertyValueQuiet(String name, Object value) throws ClassCastException {
        if (isPropertyDefined(name) && !Objects.equals(value, parameterValues.get(name).getValue())) {
            parameterValues.get(name).setValue(value);
        }
    }

    /**
     * Map based setter for mass operations. Does not require all properties to be set; invalid or not found properties
     * will be excluded.
     * @param map property map
     */
    @Override
    public void bulkSetValues(Map<String, Object> map) {
        // Each entry goes through setPropertyValue, so unknown names and unchanged values are
        // skipped, and every changed entry calls loadReport.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            setPropertyValue(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object getPropertyValue(String name) {
        // Requires a defined name (see isPropertyDefined); for any other name the lookup yields
        // null and dereferencing it throws NullPointerException.
        return parameterValues.get(name).getValue();
    }

    @Override
    public boolean isPropertyDefined(String name) {
        return parameterValues.containsKey(name);
    }

    /**
     * Returns true while the report is loading.
     * @return bool loading or not
     */
    @Transient
    public boolean isReportLoading() {
        return reportLoading;
    }

    /**
     * Sets the reportLoading property, and fires a property change event
     * @param reportLoading bool loading or not
     */
    @Transient
    public void setReportLoading(boolean reportLoading) {
        // Component.firePropertyChange sends nothing when old and new are equal, so setting false
        // while already false does not re-enable the menu items.
        boolean old = this.reportLoading;
        this.reportLoading = reportLoading;
        firePropertyChange(REPORT_LOADING_PROPERTY, old, reportLoading);
    }

    /**
     * Checks the ReportResource's parameter list and updates the parameterValueMap
     * */
    private void updateParamValueMap(ReportResource reportResource) {
        // A null resource leaves the map as it is. Otherwise, for each parameter with a non-blank
        // name, a descriptor is created if the name is new or its type changed, and existing
        // descriptors of the same type keep their values. Names no longer declared are then
        // removed.
        if (reportResource != null) {
            // populate map from report resource
            ReportDataConfiguration dataConfig = reportResource.getDataConfig();
            List<ReportParameter> parameters = dataConfig.getParameters();

            // add new params to map
            for (ReportParameter param : parameters) {
                String name = param.getName();
                if (StringUtils.isNotBlank(name)) {
                    // Example: "shift" stored as an Integer descriptor while the resource now
                    // declares a String; the old descriptor and its value are replaced by a new
                    // one whose value starts as null.
                    if (!parameterValues.containsKey(name) || !parameterValues.get(name).getPropertyType().equals(param.getType())) {
                        // new parameter, or its type changed: replace the descriptor
                        DynamicPropertyDescriptor dpd = new DynamicPropertyDescriptor(name, CAT_REPORTING, param.getType(), null);
                        parameterValues.put(name, dpd);
                    }

                    // Runs for kept descriptors as well as new ones, so every parameter ends up in
                    // the reporting category.
                    parameterValues.get(name).setValue("prop.category", CAT_REPORTING);
                }
            }

            // Runs after the additions, so the map ends up holding exactly the resource's
            // non-blank parameter names; the returned flag is not used here.
            cleanParamMap(dataConfig);

            // tell design that parameters have changed or have been loaded
            firePropertyChange("actionConfiguration", false, true);
            firePropertyChange("reportParamsLoaded", false, true);
        }
    }

    // Removes entries whose names are no longer among the resource's parameter names, dropping any
    // binding adapter for each one first, and returns true if anything was removed.
    private boolean cleanParamMap(ReportDataConfiguration dataConfig) {
        List<String> resourceParamNames = dataConfig.getParameterNames();
        // Removing through the iterator is what allows entries to be dropped while the key set is
        // being walked.
        Iterator<String> keys = parameterValues.keySet().iterator();

        boolean altered = false;

        // remove params removed from report from this map.
        while (keys.hasNext()) {
            String key = keys.next();
            if (!resourceParamNames.contains(key)) {
                // If the property is still bound to an adapter, that adapter is removed before the
                // entry disappears.
                InteractionController ic = DynamicPropertyUtil.getInteractionController(this);
                if (ic != null && ic.getPropertyAdapter(this, key) != null) {
                    ic.removePropertyAdapter(this, key);
                }
                keys.remove();
                altered = true;
            }
        }

        return altered;
    }

    /**
     * Convenience getter for the report resource path property
     *
     * @return reportPath property string, the report path
     */

    public String getReportPath() {
        return reportPath;
    }

    /**
     * Convenience setter for the report resource path property. <br>
     * Loads the report if resource is found and exists
     *
     * @param reportPath string, report path
     */
    public void setReportPath(String reportPath) {
        // Does nothing when TypeUtilities.equals treats the new path as equal to the current one.
        if (!TypeUtilities.equals(reportPath, getReportPath())) {
            String oldPath = this.getReportPath();
            this.reportPath = reportPath;
            firePropertyChange("reportPath", oldPath, this.reportPath);

            // Before startup (context null), or for an empty path, the error pane is shown instead
            // of loading.
            if (context != null && !TypeUtilities.isNullOrEmpty(reportPath)) {
                loadReport();
                firePropertyChange("actionConfiguration", false, true);
            } else {
                clearAndShowErrorPane();
            }
        }
    }

    // Builds the component tree. errContentPanel fills this panel and wraps reportHolder, which
    // holds overlayPanel in its center and the controls at its south edge.
    private void init() {
        log.trace("Begin ReportViewer.init()");
        this.setPreferredSize(new Dimension(425, 550));
        // Goes through the overridden setBackground; since reportView is still null, it only
        // stores lightGray in panelBackground and fires the change event.
        setBackground(Color.lightGray);

        setOpaque(false);

        reportHolder = new JPanel(new MigLayout("ins 0, fill"));
        reportHolder.setOpaque(false);
        overlayPanel.setLayout(new OverlayLayout(overlayPanel));
        overlayPanel.setOpaque(false);
        scrollPane = new JScrollPane();
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        errorLoadingPane = new ErrorLoadingPane();
        loadingPane = new LoadingPane();
        controls = new ControlsPanel();
        controls.setOpaque(false);

        // Swing paints the first child on top, so the loading pane covers the error pane, and both
        // cover the scroll pane.
        overlayPanel.add(loadingPane);
        overlayPanel.add(errorLoadingPane);
        overlayPanel.add(scrollPane);

        errContentPanel = new ErrorableContentPanel(reportHolder);
        errContentPanel.setOpaque(false);

        reportHolder.add(overlayPanel, "center, push, grow");
        // Adds the controls at the south edge, because showControls starts as true.
        updateControlVisibility();

        // Must run before anything calls clearAndShowErrorPane or localeChanged, because both
        // dereference the menu item fields.
        popupMenu = initMenu();

        reportHolder.setOpaque(false);

        this.add(errContentPanel, BorderLayout.CENTER);


        // Right-clicking the empty panel opens the same export menu as the report view, at the
        // click position within this component.
        this.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                if (event.isPopupTrigger() && popupMenu != null) {
                    popupMenu.show(ReportViewer.this, point.x, point.y);
                }
            }
        });

        log.trace("ReportViewer.init() complete");
    }

    /**
     * Convenience load method. Called on startup, on parameter and report path changes, and on resource changes.
     * <p/>
     * Will attempt to load report if ReportPath is set and the resource exists, then runs the report. Otherwise clears
     * the parameters and shows the error pane.
     *
     * @see ReportViewer#reportRunner
     */
    public void loadReport() {
        // Does nothing while context is null. resourceId is cleared first, so a path that no
        // longer matches any resource leaves it null.
        if (context != null) {
            resourceId = null;

            // make sure reportPath is set AND has a ReportResource bound to it (matched case-insensitively).
            if (!TypeUtilities.isNullOrEmpty(reportPath)) {
                Collection<ProjectResource> resourceList = context.getProject().getResourcesOfType(
                    ReportResource.RESOURCE_TYPE);

                for (ProjectResource resource : resourceList) {
                    // The match ignores case: reportPath "sales/daily" matches a resource at
                    // "Sales/Daily", and the stored path becomes "Sales/Daily".
                    if (ResourceUtil.subPath(resource).equalsIgnoreCase(this.reportPath)) {
                        // If TypeUtilities.equals sees the exact resource path as different from
                        // the stored one, setReportPath fires reportPath and calls loadReport
                        // again before this loop breaks.
                        setReportPath(ResourceUtil.subPath(resource));
                        resourceId = resource.getResourceId();
                        break;
                    }
                }
            }

            // With a match, the error pane is hidden and the spinner shown at once, and the actual
            // load is queued. Without one, the parameters are cleared so their dynamic properties
            // disappear.
            if (resourceId != null) {
                errorLoadingPane.setVisible(false);
                setReportLoading(true);
                loadingPane.setVisible(true);

                // The same reportRunner instance is handed over on every call.
                EDTUtil.coalescingInvokeLater(reportRunner);
            } else {
                parameterValues.clear(); // clear out report params
                firePropertyChange("actionConfiguration", false, true);
                clearAndShowErrorPane();
            }
        }
    }

    /**
     * Realized Runnable task that runs the report
     */
    private final Runnable reportRunner = new Runnable() {
        @Override
        public void run() {
            if (context != null) {
                reportLoader = new ReportLoader();
                reportLoader.execute();
            }
        }
    };

    // The color is kept in panelBackground without calling super, and getBackground returns it.
    // Because the old value is passed as null, the event fires even when the color is unchanged.
    @Override
    public void setBackground(Color bg) {
        if (reportView != null) {
            reportView.setBackground(bg);
        }
        panelBackground = bg;
        firePropertyChange("background", null, bg);
    }

    @Override
    public Color getBackground() {
        // Falls back to lightGray when no background has been stored.
        return (panelBackground != null) ? panelBackground : Color.lightGray;
    }

    // The null checks let this run before init has created the panes, and the color is also passed
    // to each pane's label.
    @Override
    public void setForeground(Color fg) {
        Color old = getForeground();
        super.setForeground(fg);
        if (loadingPane != null) {
            loadingPane.setForeground(fg);
            loadingPane.setLabelForeground(fg);
        }
        if (errorLoadingPane != null) {
            errorLoadingPane.setForeground(fg);
            errorLoadingPane.setLabelForegrounds(fg);
        }
        firePropertyChange("foreground", old, fg);
    }

    /**
     * sets the report view to invisible and hides the controls on the viewer along with putting up an error message
     * pane. Triggered by errors/changes in report resource binding and change.
     *
     * @see ReportViewer#clearAndShowErrorPane(String)
     */
    private void clearAndShowErrorPane() {
        // A blank path shows the generic message; otherwise the bad-path message includes the
        // path, for example "reports/missing".
        if (StringUtils.isBlank(this.reportPath)) {
            clearAndShowErrorPane(BundleUtil.i18n("reporting.Viewer.error.label"));
        } else {
            clearAndShowErrorPane(BundleUtil.i18n("reporting.Viewer.error.badpath", this.reportPath));
        }
    }

    /**
     * sets the report view to invisible and hides the controls on the viewer along with putting up an error message
     * pane. Triggered by errors/changes in report resource binding and change.
     *
     * @param errorMsg specified message to set error label text to when displaying this error pane
     */
    private void clearAndShowErrorPane(String errorMsg) {
        // Hides the view, spinner, controls and scroll pane, and shows the error pane with the
        // given text.
        if (reportView != null) {
            reportView.setVisible(false);
        }
        setReportLoading(false);
        loadingPane.setVisible(false);
        controls.setVisible(false);
        scrollPane.setVisible(false);
        errorLoadingPane.setLabelText(errorMsg);
        errorLoadingPane.setVisible(true);
        revalidate();
        repaint();

        // Deferring this puts the disabling after the reportLoading=false event fired just above,
        // whose menu listener enables each item.
        EventQueue.invokeLater(() -> {
            print.setEnabled(false);
            pdf.setEnabled(false);
            xlsx.setEnabled(false);
            html.setEnabled(false);
            png.setEnabled(false);
        });
    }

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        this.extensionFunctions = map;
    }

    // Retranslates the nav tooltips and the five menu labels for the new locale.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        controls.localeChanged(newLocale);
        pdf.setText(TranslationUtils.t(this, BundleUtil.i18n("reporting.Viewer.saveas.pdf")));
        png.setText(TranslationUtils.t(this, BundleUtil.i18n("reporting.Viewer.saveas.png")));
        xlsx.setText(TranslationUtils.t(this, BundleUtil.i18n("reporting.Viewer.saveas.xlsx")));
        html.setText(TranslationUtils.t(this, BundleUtil.i18n("reporting.Viewer.saveas.html")));
        print.setText(TranslationUtils.t(this, BundleUtil.i18n("reporting.Viewer.print")));
    }

    // A transparent panel holding a centered, animated loading label.
    private static class LoadingPane extends JPanel {

        LoadingLabel label;

        public LoadingPane() {
            super(new BorderLayout());
            setOpaque(false);

            label = new LoadingLabel();
            label.setOpaque(false);
            label.setFillBackground(false);
            label.setIcon(LoadingLabel.LOADING_GIF);
            add(label, BorderLayout.CENTER);
        }

        public LoadingLabel getLabel() {
            return label;
        }

        public void setLabelForeground(Color fg) {
            if (label != null) {
                label.setForeground(fg);
            }
        }
    }

    // Not opaque, yet it fills its whole area with the viewer's panelBackground, so a visible
    // accessory pane hides the scroll pane beneath it.
    private class AccessoryPanel extends JPanel {
        protected AccessoryPanel(LayoutManager layoutManager) {
            super(layoutManager);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(getPanelBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Displays an error when a report cannot be loaded.
     */
    private class ErrorLoadingPane extends AccessoryPanel {

        final JLabel errorLabel = new JLabel("", IgnitionLookAndFeel.StatusIcons.WarningIcon, SwingConstants.CENTER);

        ErrorLoadingPane() {
            super(new BorderLayout());
            add(errorLabel, BorderLayout.CENTER);
        }

        public void setLabelForegrounds(Color fg) {
            errorLabel.setForeground(fg);
        }

        /**
         * Simple convenience method for error message display label.
         * @param message the message you wish to set to the error label
         */
        public void setLabelText(String message) {
            errorLabel.setText(message);
        }
    }

    // The constructor runs on the thread that creates the loader, which is the event thread when
    // called from reportRunner. doInBackground runs on a worker thread and done runs on the event
    // thread. A null result means there is nothing new to show.
    protected class ReportLoader extends SwingWorker<Pair<RMDocument, ReportExecutionData>, Void> {

        ProjectResource projectResource;
        Map<String, Object> paramMap;
        ReportRpc rpc;

        ReportResource reportResource;

        /**
         * Loads the report resource and builds the parameter map used to fetch the report data.
         */
        public ReportLoader() {
            // Marks loading again, since a loader can be created without going through loadReport.
            log.debug("Begin new ReportLoader");
            setReportLoading(true);
            loadingPane.setVisible(true);

            // Each loader creates its own RPC proxy for the reporting module.
            rpc = ModuleRPCFactory.create("com.garvozo.reporting", ReportRpc.class);

            // Any failure in lookup or deserialization is logged and leaves reportResource null.
            // doInBackground then returns null, and done only hides the spinner.
            try {
                projectResource = context.getProject().getResource(resourceId).orElse(null);
                if (projectResource != null) {
                    reportResource = (ReportResource) context.deserialize(projectResource.getData(), log.getLogger());
                } else {
                    log.warnf("Could not find report resource id '%s'", resourceId);
                }
            } catch (Exception e) {
                log.warn("Could not deserialize the ReportResource.", e);
            }

            // The map is refreshed before the snapshot, so newly declared parameters are included
            // and removed ones are left out; paramMap stays null when the resource is missing.
            if (reportResource != null) {
                updateParamValueMap(reportResource);
                paramMap = generateReportParamMap();
            }
        }

        /**
         * Copies the non-null values that are not empty strings into a new map, and returns null
         * instead of an empty map. Example: {a=5, b="", c=null} gives {a=5}, and {b=""} gives
         * null.
         */
        public Map<String, Object> generateReportParamMap() {
            log.debug("Begin generateReportParamMap() for RPC getData()");

            Map<String, Object> reportValueMap = new HashMap<>();

            for (Map.Entry<String, DynamicPropertyDescriptor> entry : parameterValues.entrySet()) {
                Object value = entry.getValue().getValue();
                String name = entry.getKey();

                if (value != null && (!(value instanceof String) || !((String) value).isEmpty())) {
                    // A Dataset of any other implementation is replaced by a BasicDataset built
                    // from it, while BasicDataset values pass as they are.
                    if (value instanceof Dataset && !(value instanceof BasicDataset)) {
                        value = new BasicDataset((Dataset) value);
                    }

                    reportValueMap.put(name, value);
                }
            }

            return reportValueMap.isEmpty() ? null : reportValueMap;
        }

        /**
         * Fetches the report data and generates the report document.
         *
         * @return Pair in which the left side is the {@link RMDocument} representing the report document to be
         * rendered in the viewer panel, and the right side is the ReportExecutionData used to generate that report.
         * @throws Exception if there is a problem loading the data for the report
         */
        @Override
        protected Pair<RMDocument, ReportExecutionData> doInBackground() throws Exception {
            // A resource that failed to load yields null, which done treats as "nothing to show".
            if (reportResource == null) {
                return null;
            }

            long t1 = System.nanoTime();

            // Extra configuration for the report's data sources, gathered through the client
            // context before the RPC.
            Map<String, Object> extraConfigs = NamedQueryUtils.getExtraConfigs(context, reportResource.getDataConfig().getDatasources());

            // reportPath is read here on the worker thread, while the parameters come from the
            // snapshot taken in the constructor.
            ReportExecutionData data = rpc.getReportData(
                context.getProject().getName(),
                reportPath,
                reportResource.getDataConfig(),
                paramMap,
                extraConfigs,
                false);
            // A null data result, or a shutdown during the fetch, discards the work and returns
            // null.
            if (data != null && !shutdown) {
                long t2 = System.nanoTime();
                // toMillis truncates, so a fetch of 2,700,000 ns is logged as 2ms.
                log.tracef("Data fetch took %sms", TimeUnit.NANOSECONDS.toMillis(t2 - t1));

                data.setAuditable(false);

                // set up the ReportRenderContext
                RMDocument template = reportResource.getTemplate().getTemplate();
                // The render context, carrying the client's script manager, is set from this
                // worker thread before the template generates the document.
                ReportRenderContext.set(new ReportRenderContext(context.getScriptManager()));

                // Generate the report document
                RMDocument generatedReport = template.generateReport(data.getData());
                // Pages get a watermark here, before the document reaches the viewer, so the
                // exports below share it.
                watermarkIfTrial(generatedReport);

                long t3 = System.nanoTime();
                log.tracef("Report generation took %sms", TimeUnit.NANOSECONDS.toMillis(t3 - t2));

                return Pair.of(generatedReport, data);
            } else {
                return null;
            }
        }

        /**
         * Results from superseded loaders are ignored entirely. get rethrows a failure from
         * doInBackground wrapped in ExecutionException, and its cause's message is shown in the
         * error pane.
         */
        @Override
        protected void done() {
            // runs on the EDT once doInBackground has completed
            if (this == reportLoader) { //fencing from previous loaders
                try {
                    Pair<RMDocument, ReportExecutionData> reportPair = get();

                    if (reportPair != null) {
                        RMDocument generatedReport = reportPair.getLeft();
                        errors = reportPair.getRight().getErrors();
                        // The view and its popup listener are created only once; later loads swap
                        // in content on the same RMViewer.
                        if (reportView == null) {
                            reportView = new RMViewer();
                            reportView.addMouseListener(new CommonMouseAdapter() {
                                @Override
                                protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {

                                    if (event.isPopupTrigger() && popupMenu != null) {
                                        popupMenu.show(ReportViewer.this, point.x, point.y);
                                    }
                                }
                            });
                        }

                        // The page listener is detached while content and page change, so those
                        // programmatic changes do not feed back into setCurrentPage.
                        reportView.removePropertyChangeListener("selectedPage", selectedPageListener);
                        reportView.setContent(generatedReport);
                        // Reapplies the current zoom mode to the new content: fit-to-panel, or the
                        // stored zoomLevel.
                        setFitPanel(fitPanel);
                        reportView.setBackground(getBackground());


                        // Keeps the page inside the new report. Example: currentPage 7 with a
                        // 5-page result becomes 5 and is selected as index 4.
                        if (currentPage <= 0) {
                            currentPage = 1;
                        } else if (currentPage > getPageCount()) {
                            currentPage = getPageCount();
                        }
                        reportView.setSelectedPageIndex(currentPage - 1);
                        reportView.addPropertyChangeListener("selectedPage", selectedPageListener);

                        reportView.setVisible(true);
                        setReportLoading(false);
                        loadingPane.setVisible(false);
                        errorLoadingPane.setVisible(false);
                        controls.setVisible(true);
                        controls.updatePagePosition();

                        // The old scroll pane is removed from the overlay before a new one
                        // wrapping reportView takes its place.
                        if (scrollPane != null) {
                            overlayPanel.remove(scrollPane);
                        }
                        scrollPane = new JScrollPane(reportView);
                        scrollPane.setOpaque(false);
                        scrollPane.getViewport().setOpaque(false);
                        overlayPanel.add(scrollPane);

                        // removeAll also drops the controls, and updateControlVisibility adds them
                        // back if showControls is true.
                        reportHolder.removeAll();
                        reportHolder.add(overlayPanel, "center, push, grow");
                        updateControlVisibility();

                        errContentPanel.loadAndShowErrors(reportHolder, errors);

                        // If an onReportGenerated extension function is defined, invoke it with the PDF bytes
                        if (ExtensionFunction.isDefined(ReportViewer.this, "onReportGenerated")) {
                            ExtensionFunction.invoke(ReportViewer.this, log, "onReportGenerated", Void.class, null, generatedReport.getBytesPDF());
                        }

                    } else {
                        setReportLoading(false);
                        loadingPane.setVisible(false);
                    }
                } catch (InterruptedException e) {
                    clearAndShowErrorPane();
                    log.warn("ReportViewer's ReportLoader was interrupted. \n", e);
                } catch (ExecutionException e) {
                    clearAndShowErrorPane(e.getCause().getMessage());
                    log.warn("ReportLoader task could not be completed. \n", e);
                } catch (Exception e) {
                    clearAndShowErrorPane(BundleUtil.i18n("reporting.Viewer.loadError") + e.getLocalizedMessage());
                    log.warn("Report Viewer encountered an error with this report\n", e);
                }
            }
        }

    }

    /**
     * Convenience method to retrieve the current zoom factor for the report
     * @return the current report viewer zoom factor
     */
    public float getZoomFactor() {
        // A zoom level of exactly 0 is reported as 1 and stored as 1.
        if (zoomLevel == 0) {
            zoomLevel = 1.0f;
        }
        return zoomLevel;
    }

    public void setZoomFactor(float zoomFactor) {
        float old = zoomLevel;
        // Logs the level before the change, not the requested one.
        log.tracef("Trying to update zoomFactor to %2f", zoomLevel);
        // Clamping happens only when the value changes: 0.005 becomes 0.01 and 12 becomes 10. The
        // view and combo follow only outside fit mode, and the event carries the clamped value.
        if (zoomFactor != old) {
            if (zoomFactor < 0.01) {
                zoomFactor = 0.01f;
            }
            if(zoomFactor > 10.0f){
                zoomFactor = 10.0f;
            }
            zoomLevel = zoomFactor;
            log.tracef("Zoom factor changed from %2f to %2f", old, zoomLevel);
        }

        if (reportView != null && !isFitPanel()) {
            reportView.setZoomFactor(zoomLevel);
            controls.setZoomFactor(zoomLevel);
        }
        firePropertyChange("zoomFactor", old, zoomFactor);
    }

    public boolean isFitPanel() {
        return fitPanel;
    }

    // True switches the view to zoom-to-fit and shows the fit entry in the combo; false reapplies
    // the stored zoomLevel. Without a view, only the flag and the event change.
    public void setFitPanel(boolean fitPanel) {
        boolean old = this.fitPanel;
        this.fitPanel = fitPanel;

        log.tracef("Setting fit panel. Was '%s', new value is '%s'", old, this.fitPanel);

        if (reportView != null) {
            if (fitPanel) {
                reportView.setZoomMode(RMViewer.ZoomMode.ZoomToFit);
                controls.setFitPanel();
            } else {
                reportView.setZoomFactor(zoomLevel);
                controls.setZoomFactor(zoomLevel);
            }
        }
        firePropertyChange("fitPanel", old, fitPanel);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    // Page 1 is always the lower bound, while the upper bound applies only once a view exists. A
    // page stored before the first load, such as 9, is clamped later in done.
    public void setCurrentPage(int pageNumber) {
        try {
            lockout = true;

            int old = currentPage;

            if (pageNumber < 1) {
                pageNumber = 1;
            }

            if (old != pageNumber) {
                currentPage = pageNumber;
                log.tracef("Setting current page from %d to %d", old, currentPage);
            }

            // Example: a 5-page report asked for page 8 selects page 5 (index 4) and refreshes the
            // controls.
            if (reportView != null) {
                if (pageNumber > getPageCount()) {
                    pageNumber = getPageCount();
                }
                currentPage = pageNumber;
                reportView.setSelectedPageIndex(currentPage - 1);
                controls.updatePagePosition();
            }
        firePropertyChange("currentPage", old, currentPage);

        } finally {
            // Cleared in finally, so an exception cannot leave the viewer's page events ignored
            // for good.
            lockout = false;
        }
    }

    // Reads the count from the view, and is 0 before any report has loaded.
    public int getPageCount() {
        if (reportView != null) {
            return reportView.getPageCount();
        }
        return 0;
    }

    // Values passed here are ignored.
    public void setPageCount(int unused) {
        // intentionally empty; the page count comes from the loaded report
    }

    // Reloads the report when its resource is created, modified or deleted. A deletion ends in the
    // error pane, because loadReport can no longer find the path.
    private class ReportViewerProjectChangeListener implements ProjectResourceListener {

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            // Creation matches the sub-path exactly, unlike loadReport: a new "Sales/Daily" does
            // not trigger a reload for reportPath "sales/daily".
            if (reportPath != null && context != null && projectName.equals(context.getProjectName())) {

                resources.stream()
                    .map(ChangeOperation::getResourceFromChange)
                    .filter(r -> reportPath.equals(ResourceUtil.subPath(r)))
                    .findFirst()
                    .ifPresent(id -> loadReport());
            }
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            if (containsId(resources)) {
                loadReport();
            }
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            if (containsId(signatures)) {
                loadReport();
            }
        }

        /**
         * Limits notifications to report resources with the given application scope.
         */
        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return ResourceFilter.newBuilder()
                .addResourceType(ReportResource.RESOURCE_TYPE)
                .setApplicationScope(4)
                .build();
        }

        /**
         * Compares each change's resource id with resourceId; when resourceId is null, only a
         * change whose id is also null matches.
         */
        boolean containsId(List<? extends ChangeOperation> ops) {
            return ops.stream().anyMatch(o -> Objects.equals(ChangeOperation.getResourceIdFromChange(o), resourceId));
        }
    }


    // The zoom combo sits on the left, navigation in the center and an empty filler on the right.
    // The shared "sg a" size group gives all three cells one width, which keeps the navigation
    // centered.
    protected class ControlsPanel extends JPanel implements ItemListener, ActionListener, PropertyChangeListener {
        private static final String ZOOM_KEY = "reporting.Viewer.controls.zoom.fit";
        JComboBox zoomCombo;
        /**
         * Parses typed zoom numbers in the default locale, while pctFormat formats zoom factors
         * back into combo text.
         */
        NumberFormat numFormat = FormatUtil.getNumberInstance(Locale.getDefault());
        NumberFormat pctFormat = FormatUtil.getPercentInstance(Locale.getDefault());
        JFormattedTextField pageIndicatorField;
        JButton navLeft, navFirst, navRight, navLast;
        JPanel navPanel;

        public ControlsPanel() {
            super(new MigLayout("ins 0, fill"));
            // The first entry is the translated fit label and the rest are preset percentages.
            // Because the combo is editable, a user may also type a value such as "80%".
            zoomCombo = new JComboBox(new String[]{
                BundleUtil.i18n(ZOOM_KEY),
                "200%",
                "175%",
                "150%",
                "125%",
                "100%",
                "75%",
                "50%",
                "25%"});

            // Selected before the listener is added, so this initial choice changes no zoom.
            zoomCombo.setSelectedItem("100%");
            zoomCombo.setEditable(true);
            zoomCombo.addItemListener(this);
            zoomCombo.setOpaque(false);
            JPanel leftPanel = new JPanel(new MigLayout("ins 0"));
            leftPanel.setOpaque(false);
            leftPanel.add(zoomCombo, "align left");

            navFirst = createNavButton(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.fast-backward")), "small/fast-backward.png");
            navLeft = createNavButton(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.backward")), "small/arrow-left.png");
            navRight = createNavButton(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.forward")), "small/arrow-right.png");
            navLast = createNavButton(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.fast-forward")), "small/fast-forward.png");

            // Shows "n / total" through PagePositionFormatter. On focus loss the text is committed
            // or reverted, and a committed value reaches setCurrentPage through the "value"
            // listener.
            pageIndicatorField = new JFormattedTextField(new PagePositionFormatter());
            pageIndicatorField.setHorizontalAlignment(SwingConstants.CENTER);
            pageIndicatorField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
            pageIndicatorField.addPropertyChangeListener("value", this);

            navPanel = new JPanel(new MigLayout("ins 0, align center"));
            navPanel.setOpaque(false);
            navPanel.add(navFirst);
            navPanel.add(navLeft);
            navPanel.add(pageIndicatorField);
            navPanel.add(navRight);
            navPanel.add(navLast);

            add(leftPanel, "cell 0 0, sg a");
            add(navPanel, "cell 1 0, sg a, center");

            JPanel spaceFiller = new JPanel();
            spaceFiller.setOpaque(false);
            add(spaceFiller, "cell 2 0, sg a, shrink 50");

            setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
            setOpaque(false);
        }

        /**
         * Builds a flat icon button that reports its clicks to this panel's actionPerformed.
         */
        private JButton createNavButton(String tooltip, String imageLocation) {
            JButton navBtn = new JButton(new ImageIcon(ClientIconUtil.getRootIcon(imageLocation).getImage()));
            navBtn.setToolTipText(tooltip);
            navBtn.setMargin(new Insets(1, 1, 1, 1));
            navBtn.setContentAreaFilled(false);
            navBtn.setRolloverEnabled(true);
            navBtn.setBorderPainted(false);
            navBtn.addActionListener(this);
            return navBtn;
        }

        /**
         * Only selections are handled. "150%" loses its percent sign, parses to 150 and sets the
         * zoom to 1.5. Text without "%" that is not the fit label, such as "80", is ignored.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String sVal = (String) e.getItem();

                sVal = sVal.trim();
                if (sVal.endsWith("%")) {
                    sVal = sVal.substring(0, sVal.length() - 1);

                    try {
                        // NumberFormat.parse reads from the start of the text and may stop early,
                        // so "12x%" yields 12.
                        Number pct = numFormat.parse(sVal);

                        // Fit mode is turned off first, because setZoomFactor does not apply zoom
                        // to the view while fitPanel is true.
                        ReportViewer.this.setFitPanel(false);
                        ReportViewer.this.setZoomFactor(pct.floatValue() / 100f);
                    } catch (ParseException ignored) {
                        log.warn("Could not parse zoom value from " + sVal);
                    }
                } else if (sVal.equals(BundleUtil.i18n(ZOOM_KEY))) {
                    ReportViewer.this.setFitPanel(true);
                }
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The value comes from the page field. Example: 8 typed into a 5-page report clamps to
            // 5, which writes 5 back into the field; the repeated call with 5 leaves the value
            // unchanged and stops there.
            Integer value = (Integer) evt.getNewValue();
            setCurrentPage(value);
        }

        @Override
        public void setFont(Font f) {
            super.setFont(f);

            // Sizes the controls from the font: at size 10 the combo is 60 wide and the page field
            // 80, with their preferred heights kept.
            int fontSize = f.getSize();

            if (zoomCombo != null) {
                zoomCombo.setFont(f);

                Dimension pref = zoomCombo.getPreferredSize();
                zoomCombo.setPreferredSize(new Dimension(fontSize * 6, pref.height));
            }

            if (pageIndicatorField != null) {
                pageIndicatorField.setFont(f);

                Dimension pref = pageIndicatorField.getPreferredSize();
                pageIndicatorField.setPreferredSize(new Dimension(fontSize * 8, pref.height));
            }
        }

        /**
         * Forward buttons are enabled below the last page and back buttons above page 1; on page 1
         * of 3, only right and last are enabled.
         */
        public void updatePagePosition() {
            log.trace("Updating enabled values of report controls");
            // update page indicator
            int curPage = getCurrentPage();
            pageIndicatorField.setValue(curPage);

            navRight.setEnabled(curPage < getPageCount());
            navLast.setEnabled(curPage < getPageCount());

            navLeft.setEnabled(curPage > 1);
            navFirst.setEnabled(curPage > 1);

        }

        /**
         * The listener is detached while the text is set, so this display update does not feed
         * back into setFitPanel or setZoomFactor; 1.5 is shown as the locale's form of 150%.
         */
        void setZoomFactor(float f) {
            zoomCombo.removeItemListener(this);
            zoomCombo.setSelectedItem(pctFormat.format(f));
            zoomCombo.addItemListener(this);
        }

        /**
         * Detaches the listener for the same reason as setZoomFactor while selecting the fit
         * entry.
         */
        void setFitPanel() {
            zoomCombo.removeItemListener(this);
            zoomCombo.setSelectedItem(BundleUtil.i18n(ZOOM_KEY));
            zoomCombo.addItemListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Bounds are left to setCurrentPage: Back on page 1 asks for page 0, which is clamped
            // to 1.
            if (e.getSource() == navRight) {
                log.tracef("Setting current page via controls to %d", currentPage + 1);
                setCurrentPage(currentPage + 1);
            } else if (e.getSource() == navLeft) {
                setCurrentPage(currentPage - 1);
            } else if (e.getSource() == navLast) {
                setCurrentPage(getPageCount());
            } else if (e.getSource() == navFirst) {
                setCurrentPage(1);
            }
        }

        public void localeChanged(Locale locale) {
            navFirst.setToolTipText(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.fast-backward")));
            navLast.setToolTipText(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.fast-forward")));
            navRight.setToolTipText(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.forward")));
            navLeft.setToolTipText(TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.controls.nav.backward")));
        }

        class PagePositionFormatter extends JFormattedTextField.AbstractFormatter {

            /**
             * Reads the number before any slash, so "3 / 10" and "3" both give 3. Other text
             * throws ParseException, which makes the field revert on focus loss.
             */
            @Override
            public Object stringToValue(String text) throws ParseException {
                if (text == null) return null;

                int ofIdx = text.indexOf('/');
                String numString;
                if (ofIdx != -1) {
                    numString = text.substring(0, ofIdx).trim();
                } else {
                    numString = text.trim();
                }

                try {
                    return Integer.valueOf(numString);
                } catch (NumberFormatException ex) {
                    throw new ParseException(text, 0);
                }
            }

            @Override
            public String valueToString(Object value) throws ParseException {
                // Shows "value / total" once a document is loaded, and the translated no-pages
                // text otherwise.
                if (value != null && reportView != null && reportView.getDocument() != null) {
                    return value + " / " + reportView.getDocument().getPageCount();
                }

                return TranslationUtils.t(ReportViewer.this, BundleUtil.i18n("reporting.Viewer.pagination.none"));
            }
        }
    }

    /**
     * Scrubs the string of invalid characters
     * @param filename string to strip of chars
     * @return the scrubbed filename string
     */
    private static String removeInvalidChars(String filename) {
        // An empty replacement string deletes each listed character, so "Q1/Q2: sales" becomes
        // "Q1Q2 sales".
        return StringUtils.replaceChars(filename, "/\\?%*:|\"<>", "");
    }


    // Each save item reads suggestedFilename when it is clicked, not when the menu is built.
    protected JPopupMenu initMenu() {
        menu = new JPopupMenu();

        print = createMenuItem("reporting.Viewer.print", this::print);
        pdf = createMenuItem("reporting.Viewer.saveas.pdf", () -> saveAsPDF(removeInvalidChars(suggestedFilename) + ".pdf"));
        html = createMenuItem("reporting.Viewer.saveas.html", () -> saveAsHTML(removeInvalidChars(suggestedFilename) + ".html", true));
        xlsx = createMenuItem("reporting.Viewer.saveas.xlsx", () -> saveAsXlsx(removeInvalidChars(suggestedFilename) + ".xlsx"));
        png = createMenuItem("reporting.Viewer.saveas.png", () -> saveAsPNG(removeInvalidChars(suggestedFilename) + ".png"));

        menu.add(print);
        menu.add(pdf);
        menu.add(xlsx);
        menu.add(html);
        menu.add(png);

        return menu;
    }

    // Besides the translated label and the action, each item's enabled state follows the
    // reportLoading property and is false while loading.
    private JMenuItem createMenuItem(String bundleKey, Runnable action) {
        JMenuItem menuItem = new JMenuItem(TranslationUtils.t(this, BundleUtil.i18n(bundleKey)));
        Listen.toAction(menuItem, action);
        Listen.toProperty(this, REPORT_LOADING_PROPERTY, e -> menuItem.setEnabled(!(boolean) e));
        return menuItem;
    }

    /**
     * This prints the report which is currently in the viewer. This should probably be called from script or action but
     * is public so if another component has a reference to this report viewer the method can be accessed.
     */
    public void print() {
        print(null, true);
    }

    /**
     * This prints the report which is currently in the viewer. This should probably be called from script or action but
     * is public so if another component has a reference to this report viewer the method can be accessed.
     *
     * @param printerName the name of the printer the report should be sent to
     */
    public void print(String printerName) {
        print(printerName, true);
    }

    /**
     * This prints the report which is currently in the viewer. This should probably be called from script or action but
     * is public so if another component has a reference to this report viewer the method can be accessed.
     *
     * @param printerName the name of the printer the report should be sent to.
     * @param showDialog Whether to show the OS specific print dialog.
     */
    public void print(String printerName, boolean showDialog) {
        // checkExpirationAccess returns true, after showing a warning, when the action must be
        // blocked; the print runs only when it returns false.
        if (!checkExpirationAccess()) {
            if (reportView != null) {
                doPrint(printerName, showDialog);
            } else {
                ErrorUtil.showError(BundleUtil.i18n("reporting.Viewer.print.notLoaded"));
            }
        }
    }

    private void doPrint(String printerName, boolean showDialog) {
        // Nothing happens when no resource is bound. Printer failures and a null document inside
        // the view are reported to the user rather than thrown.
        if (resourceId != null) {
            try {
                reportView.print(printerName, showDialog);
            } catch (PrinterException e) {
                ErrorUtil.showError(BundleUtil.i18n("reporting.Viewer.print.errorMsg"), e);
            } catch (NullPointerException e) {
                ErrorUtil.showError(BundleUtil.i18n("reporting.Viewer.print.notLoaded"), e);
            }
        }
    }

    // Returns null when there is no view or no document yet, or when the license check blocks the
    // action; in that last case the warning is also shown.
    @Nullable
    public byte[] getBytesPDF() {
        if (reportView == null) {
            log.debug("Could not get bytes PDF: report is not initialized");
            return null;
        }

        RMDocument doc = reportView.getDocument();
        if (doc != null && !checkExpirationAccess()) {
            return doc.getBytesPDF();
        } else {
            log.debug("Could not get bytes PDF: " + ((doc == null) ? "document was null" : "trial expired"));
            return null;
        }
    }

    // Same rules as getBytesPDF, producing PNG bytes instead.
    @Nullable
    public byte[] getBytesPNG() {
        if (reportView == null) {
            log.debug("Could not get bytes PNG: report is not initialized");
            return null;
        }

        RMDocument doc = reportView.getDocument();
        if (doc != null && !checkExpirationAccess()) {
            return doc.getBytesPNG();
        } else {
            log.debug("Could not get bytes PNG: " + ((doc == null) ? "document was null" : "trial expired"));
            return null;
        }
    }

    /**
     * Writes bytes of filedata to a chosen file by the user
     * @param fileData FunctionalInterface method to return a byte array to a file
     * @return a file writing task
     */
    private ClientFileUtilities.FileWritingTask writeBytes(Function<RMDocument, byte[]> fileData) {
        // The returned task reads the view's document only when it runs, writes the bytes the
        // given function produces and closes the stream through try-with-resources; after shutdown
        // it writes nothing.
        return file -> {
            if (!shutdown) {
                try (FileOutputStream fw = new FileOutputStream(file)) {
                    fw.write(fileData.apply(reportView.getDocument()));
                }
            }
        };
    }

    /**
     * Allows for a report to be saved to a file in pdf format
     * @param fname the suggested filename
     * @return the result of saving the file, or null if the report could not be saved
     */
    public String saveAsPDF(String fname) {
        // Requires a license that allows it, a bound resource and a created view; otherwise
        // nothing is shown and null is returned.
        if (!checkExpirationAccess() && resourceId != null && reportView != null) {
            return FPMIFileUtilities.saveToFile(this, fname, "pdf", "PDF Document", writeBytes(RMDocument::getBytesPDF));
        } else {
            return null;
        }
    }

    /**
     * Allows for a report to be saved to a file in HTML format.
     * @param fname the suggested filename
     * @param continuous unused
     * @return the result of saving the file, or null if the report could not be saved
     */
    @Nullable
    public String saveAsHTML(String fname, boolean continuous) {
        // Same checks as saveAsPDF; the continuous argument is not read.
        if (!checkExpirationAccess() && resourceId != null && reportView != null) {
            return FPMIFileUtilities.saveToFile(this, fname, "html", "HTML Document", writeBytes(RMDocument::getBytesHTML));
        } else {
            return null;
        }
    }

    /**
     * Allows for a report to be saved to a file in (multipage) PNG format.
     * @param fname the suggested filename
     * @return the result of saving the file, or null if the report could not be saved
     */
    public String saveAsPNG(String fname) {
        // Same checks as saveAsPDF, writing the bytes produced for all pages.
        if (!checkExpirationAccess() && resourceId != null && reportView != null) {
            return FPMIFileUtilities.saveToFile(this, fname, "png", "PNG Image", writeBytes(RMDocument::getAllPagesBytesPNG));
        } else {
            return null;
        }
    }

    @Deprecated
    public String saveAsXls(String fname) {
        // Same checks as saveAsPDF, writing the legacy Excel bytes.
        if (!checkExpirationAccess() && resourceId != null && reportView != null) {
            return FPMIFileUtilities.saveToFile(this, fname, "xls", "Excel Document", writeBytes(RMDocument::getBytesExcel));
        } else {
            return null;
        }
    }

    /**
     * Allows for a report to be saved to a file in Excel (xlsx) format.
     * @param filename the suggested filename
     * @return the result of saving the file, or null if the report could not be saved
     */
    public String saveAsXlsx(String filename) {
        // Same checks as saveAsPDF, writing xlsx bytes.
        if (!checkExpirationAccess() && resourceId != null && reportView != null) {
            return FPMIFileUtilities.saveToFile(this, filename, "xlsx", "Excel Document", writeBytes(RMDocument::getBytesXlsx));
        } else {
            return null;
        }
    }

    /**
     * This method returns true if the license state is missing or the trial has expired, and no Report Viewer action
     * should be allowed. It will also show the expired message. Otherwise it returns false.
     *
     * @return true if the license is expired, otherwise false
     */
    protected boolean checkExpirationAccess() {
        // Allowed (false) for any license state other than an expired trial. A missing state or an
        // expired trial shows the warning and returns true, and an active trial is allowed.
        LicenseState state = context.getLicenseState("com.garvozo.reporting");

        if (state != null && !(LicenseMode.Trial.equals(state.getLicenseMode()) && state.isTrialExpired())) {
            return false;
        }

            ErrorUtil.showWarning("<html><p style=\"width:350px;\">" +
                BundleUtil.i18n("reporting.Viewer.license.expiration.message"),
                BundleUtil.i18n("reporting.Viewer.license.expiration.title"));

            return true;
    }

    /**
     * If the license is a trial, this will add a watermark to the supplied ReportMill report document.
     */
    private void watermarkIfTrial(RMDocument report) {
        // Adds a watermark when there is no license state or the license is any trial, expired or
        // not, once per page; a 3-page report gets 3 watermarks.
        LicenseState state = context.getLicenseState("com.garvozo.reporting");

        if (state == null || LicenseMode.Trial.equals(state.getLicenseMode())) {
            for (int page = 0; page < report.getPages().size(); page++) {
                log.trace("Trial License Detected, Adding Watermark to Report Document.");
                ReportMill.addWatermark(report.getPage(page));
            }
        }
    }

    // The color AccessoryPanel paints with; it is also the value getBackground returns when it is
    // not null.
    public Color getPanelBackground() {
        return panelBackground;
    }

    // Unlike setBackground, this neither fires an event nor updates the view.
    public void setPanelBackground(Color panelBackground) {
        this.panelBackground = panelBackground;
    }

    // Read by the popup menu's save actions at click time.
    public void setSuggestedFilename(String suggestedFilename) {
        this.suggestedFilename = suggestedFilename;
    }

    public String getSuggestedFilename() {
        return suggestedFilename;
    }

    public boolean isShowControls() {
        return showControls;
    }

    // The controls are added to or removed from the holder immediately.
    public void setShowControls(boolean show) {
        boolean old = showControls;
        showControls = show;
        updateControlVisibility();
        firePropertyChange("showControls", old, show);
    }

    // Container.add first removes the component from its current parent, so calling this again
    // does not add the controls twice.
    public void updateControlVisibility() {
        if (reportHolder != null && controls != null) {
            if (showControls) {
                reportHolder.add(controls, "south");
            } else {
                reportHolder.remove(controls);
            }
            revalidate();
            repaint();
        }
    }
}
