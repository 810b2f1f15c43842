package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;

/**
 * Texts of the current language. Static texts of the window are keyed by their fx:id, messages
 * by txt.* keys; a missing key gives the default text.
 */
public class EssexLanguageBroker {
    private static Properties texts = new Properties();

    public static String getText(String key)
    {
        return getText(key, key);
    }

    public static String getText(String key, String defaultText)
    {
        return texts.getProperty(key, defaultText);
    }

    public static String getText(String key, String defaultText, Object[] args)
    {
        return MessageFormat.format(getText(key, defaultText), args);
    }

    /**
     * Loads the language file and relabels every Labeled node of the scene and every menu item
     * whose id is a key.
     */
    public static void switchLanguage(String code, InputStream in, Scene scene, ArrayList<MenuItem> menuItems)
    {
        if (in == null) {
            EssexApp.logger.error("No language file for: " + code);
            return;
        }
        Properties loaded = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            loaded.load(reader);
        } catch (IOException e) {
            EssexApp.logger.error(EssexApp.getStackTrace(e));
            return;
        }
        texts = loaded;
        if (scene != null) {
            relabel(scene.getRoot());
        }
        for (MenuItem item : menuItems) {
            if (item.getId() != null && texts.containsKey(item.getId())) {
                item.setText(texts.getProperty(item.getId()));
            }
        }
    }

    private static void relabel(Node node)
    {
        // A menu's button in the bar carries the menu's id with its text bound to the menu's.
        if (node instanceof Labeled && node.getId() != null && texts.containsKey(node.getId())
                && !((Labeled) node).textProperty().isBound()) {
            ((Labeled) node).setText(texts.getProperty(node.getId()));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                relabel(child);
            }
        }
    }
}
