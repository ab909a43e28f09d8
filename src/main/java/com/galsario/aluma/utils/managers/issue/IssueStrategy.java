package com.galsario.aluma.utils.managers.issue;

/**
 * Interface for defining the strategy for an issue
 */
public interface IssueStrategy {
    /**
     * This method returns the {@link IssueManager.IssueType} this strategy belongs to
     * @return The {@link IssueManager.IssueType} of the issue
     */
    IssueManager.IssueType getFixText();

    /**
     * This method returns the description of the issue
     * @return The description of the issue
     */
    int getDescription();

    /**
     * This method returns the icon of the issue
     * @return The icon of the issue
     */
    int getIcon();

    /**
     * This method returns the title of the issue
     * @return The title of the issue
     */
    int getTitle();
}
