package com.ibm.servicestation.utils;

/**
 * The help text a console command provider gives: a caption, then a line a command.
 */
public class ConsoleInfo {

    private String caption;
    private final StringBuilder commands = new StringBuilder();

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void addCommand(String syntax, String description) {
        commands.append('\t').append(syntax).append(" - ").append(description).append('\n'); //$NON-NLS-1$
    }

    public String getHelp() {
        return "---" + caption + "---\n" + commands; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
