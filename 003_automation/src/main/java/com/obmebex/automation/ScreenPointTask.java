package com.obmebex.automation;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

class ScreenPointTask implements Runnable {
    final Point point;

    final Component component;
    final ComponentLocator owner;

    ScreenPointTask(ComponentLocator owner, Point point, Component component) {
        this.owner = owner;
        this.point = point;
        this.component = component;
    }

    @Override
    public void run( ) {
        SwingUtilities.convertPointToScreen(point, component);
    }
}
