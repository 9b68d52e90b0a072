/*
 * Assembles a JUNG pluggable graph mouse for editing. Picking, the supplied editing plugin,
 * scaling and the supplied popup plugin are all registered during construction. Afterwards, only
 * the scaling plugin's zoom-at-mouse setting can be changed.
 */
package org.telvavan;

import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.GraphMousePlugin;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.PluggableGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;

import java.awt.event.InputEvent;

class EditModalGraphMouse extends PluggableGraphMouse {
    private GraphMousePlugin selectionPlugin;
    private ScalingGraphMousePlugin scalingPlugin;
    private GraphMousePlugin editingPlugin;
    private EditGraphMousePlugin editGraphMousePlugin;
    private EditPopupGraphMousePlugin editPopupGraphMousePlugin;

    public EditModalGraphMouse(EditGraphMousePlugin editGraphMousePlugin, EditPopupGraphMousePlugin editPopupGraphMousePlugin) {
        this.editGraphMousePlugin = editGraphMousePlugin;
        this.editPopupGraphMousePlugin = editPopupGraphMousePlugin;
        // The two supplied plugins must be stored before this call, because loadPlugins copies
        // editGraphMousePlugin and registers editPopupGraphMousePlugin.
        loadPlugins();
    }

    private void loadPlugins() {
        // Button 1 alone picks a single item, and button 1 with Ctrl adds to the current
        // selection.
        selectionPlugin = new PickingGraphMousePlugin(InputEvent.BUTTON1_MASK , InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
        // A modifier mask of zero means scaling needs no key held down.
        scalingPlugin = new ScalingGraphMousePlugin(new CrossoverScalingControl(), 0);
        editingPlugin = editGraphMousePlugin;

        setEditingMode();
    }

    private void setEditingMode()
    {
        // Each plugin is added exactly once, at construction.
        this.add(selectionPlugin);
        this.add(editingPlugin);
        this.add(scalingPlugin);
        this.add(editPopupGraphMousePlugin);
    }

    public void setZoomAtMouse(boolean zoomAtMouse) {
        // scalingPlugin is set only by loadPlugins, which the constructor runs first.
        scalingPlugin.setZoomAtMouse(zoomAtMouse);
    }
}
