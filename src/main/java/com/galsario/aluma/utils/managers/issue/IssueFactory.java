/*
 * Maps each issue type to a strategy object that supplies the string resource IDs for the issue's
 * title and description and a drawable resource ID for its icon. The table is filled once, by the
 * static initializer, when the class is first loaded. That happens before getInstance can return,
 * so callers need no setup step before a lookup. The shown code adds nothing to the map after that
 * block. Callers get the single factory from getInstance and pass a type to getIssueStrategy. Each
 * strategy's getFixText returns the type it is stored under, so a strategy can be traced back to
 * its key.
 */
package com.galsario.aluma.utils.managers.issue;

import com.galsario.aluma.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the {@link IssueStrategy} for each {@link IssueManager.IssueType}.
 */
public class IssueFactory {
    /**
     * Private, so getInstance is the only way to obtain a factory; the object holds no state of
     * its own because the table is static.
     */
    private IssueFactory() {}
    /**
     * Stays null until the first getInstance call creates the factory.
     */
    private static IssueFactory instance = null;
    /**
     * Shared by every caller and keyed by issue type, so there is at most one strategy per type; a
     * second put with the same key would replace the earlier strategy.
     */
    private static final Map<IssueManager.IssueType, IssueStrategy> strategies = new HashMap<>();
    static {
        // Each entry is an anonymous strategy whose four getters return constants, so repeated
        // calls on the same strategy always give the same IDs.
        strategies.put(IssueManager.IssueType.DATA_SAVER_NOT_WHITELISTED, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                // Returning the registration key lets code that holds only a strategy recover
                // which issue type it describes.
                return IssueManager.IssueType.DATA_SAVER_NOT_WHITELISTED;
            }
            @Override
            public int getDescription() {
                // These are Android string resource IDs, not text; they must be resolved through a
                // Context's resources before anything is shown.
                return R.string.data_saver_issue_description;
            }
            @Override
            public int getIcon() {
                // A drawable resource ID. This refresh icon is shared by five entries: data saver,
                // not subscribed, SSN rejection, and the two safelist entries.
                return R.drawable.refresh_icon;
            }
            @Override
            public int getTitle() {
                return R.string.data_saver_issue;
            }
        });
        // The outside-US entry reuses the location-permission icon, which is the same drawable the
        // four location entries use further down.
        strategies.put(IssueManager.IssueType.OUTSIDE_US, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.OUTSIDE_US;
            }
            @Override
            public int getDescription() {
                return R.string.outside_us_description;
            }
            @Override
            public int getIcon() {
                return R.drawable.fix_problem_location_permission_icon;
            }
            @Override
            public int getTitle() {
                return R.string.outside_us;
            }
        });
        // The not-subscribed entry has its own title and description strings, but its icon is the
        // same as the data saver entry's.
        strategies.put(IssueManager.IssueType.NOT_SUBSCRIBED, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.NOT_SUBSCRIBED;
            }
            @Override
            public int getDescription() {
                return R.string.not_subscribed_description;
            }
            @Override
            public int getIcon() {
                return R.drawable.refresh_icon;
            }
            @Override
            public int getTitle() {
                return R.string.not_subscribed_title;
            }
        });
        // This SSN rejection entry and the two safelist entries after it all draw on the safe_list
        // strings. Each uses a different title and description pair, so the three issues read
        // differently even though their icons match.
        strategies.put(IssueManager.IssueType.SSN_REJECTION, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.SSN_REJECTION;
            }
            @Override
            public int getDescription() {
                return R.string.safe_list_issue_description_rejection;
            }
            @Override
            public int getIcon() {
                return R.drawable.refresh_icon;
            }
            @Override
            public int getTitle() {
                return R.string.safe_list_issue_title_rejection;
            }
        });
        // Both Bluetooth entries use the Bluetooth icon and differ only in their strings, so the
        // text is what tells "device not connected" apart from "Bluetooth is off".
        strategies.put(IssueManager.IssueType.BLUETOOTH_DEVICE_NOT_CONNECTED, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.BLUETOOTH_DEVICE_NOT_CONNECTED;
            }
            @Override
            public int getDescription() {
                return R.string.issue_bluetooth_description_device;
            }
            @Override
            public int getIcon() {
                return R.drawable.bluetooth_icon;
            }
            @Override
            public int getTitle() {
                return R.string.device_not_connected;
            }
        });
        strategies.put(IssueManager.IssueType.BLUETOOTH_IS_OFF, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.BLUETOOTH_IS_OFF;
            }
            @Override
            public int getDescription() {
                return R.string.issue_bluetooth_description_off;
            }
            @Override
            public int getIcon() {
                return R.drawable.bluetooth_icon;
            }
            @Override
            public int getTitle() {
                return R.string.issue_bluetooth_title_off;
            }
        });
        strategies.put(IssueManager.IssueType.SAFELIST_MISSING_ALERT, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.SAFELIST_MISSING_ALERT;
            }
            @Override
            public int getDescription() {
                return R.string.safe_list_issue_description_alert;
            }
            @Override
            public int getIcon() {
                return R.drawable.refresh_icon;
            }
            @Override
            public int getTitle() {
                return R.string.safe_list_issue_title_alert;
            }
        });
        strategies.put(IssueManager.IssueType.SAFELIST_IS_EMPTY, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.SAFELIST_IS_EMPTY;
            }
            @Override
            public int getDescription() {
                return R.string.safe_list_issue_description_ssn_empty;
            }
            @Override
            public int getIcon() {
                return R.drawable.refresh_icon;
            }
            @Override
            public int getTitle() {
                return R.string.safe_list_issue_title_ssn_empty;
            }
        });
        // The four location entries (permission denied, location off, accuracy, reduced
        // permission) share one icon. They are distinguished on screen only by their title and
        // description.
        strategies.put(IssueManager.IssueType.LOCATION_PERMISSION_DENIED, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.LOCATION_PERMISSION_DENIED;
            }
            @Override
            public int getDescription() {
                return R.string.issue_location_description_permission;
            }
            @Override
            public int getIcon() {
                return R.drawable.fix_problem_location_permission_icon;
            }
            @Override
            public int getTitle() {
                return R.string.issue_location_title_permission;
            }
        });
        strategies.put(IssueManager.IssueType.LOCATION_OFF, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.LOCATION_OFF;
            }
            @Override
            public int getDescription() {
                return R.string.issue_location_description_off;
            }
            @Override
            public int getIcon() {
                return R.drawable.fix_problem_location_permission_icon;
            }
            @Override
            public int getTitle() {
                return R.string.issue_location_title_off;
            }
        });
        strategies.put(IssueManager.IssueType.LOCATION_ACCURACY, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.LOCATION_ACCURACY;
            }
            @Override
            public int getDescription() {
                return R.string.issue_location_description_accuracy;
            }
            @Override
            public int getIcon() {
                return R.drawable.fix_problem_location_permission_icon;
            }
            @Override
            public int getTitle() {
                return R.string.issue_location_title_accuracy;
            }
        });
        strategies.put(IssueManager.IssueType.LOCATION_PERMISSION_REDUCED, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.LOCATION_PERMISSION_REDUCED;
            }
            @Override
            public int getDescription() {
                return R.string.issue_location_description_permission_reduced;
            }
            @Override
            public int getIcon() {
                return R.drawable.fix_problem_location_permission_icon;
            }
            @Override
            public int getTitle() {
                return R.string.issue_location_title_reduced_permission;
            }
        });
        // The wallet entry is the only one using the wallet drawable.
        strategies.put(IssueManager.IssueType.WALLET_NEEDS_UPDATE, new IssueStrategy() {
            @Override
            public IssueManager.IssueType getFixText() {
                return IssueManager.IssueType.WALLET_NEEDS_UPDATE;
            }
            @Override
            public int getDescription() {
                return R.string.wallet_update_ready_description;
            }
            @Override
            public int getIcon() {
                return R.drawable.wallet_device_element;
            }
            @Override
            public int getTitle() {
                return R.string.wallet_update_ready;
            }
        });
    }

    /**
     * This method returns a singleton instance of the class {@link IssueFactory}.
     *
     * @return a singleton instance of the class {@link IssueFactory}
     */
    public static IssueFactory getInstance() {
        // The first call creates the factory; every later call skips this branch and returns the
        // same object.
        if (instance == null) {
            instance = new IssueFactory();
        }

        // Always the same object after the first call. Since the table is static, any instance
        // would see identical strategies anyway.
        return instance;
    }

    /**
     * This method returns the {@link IssueStrategy} for the given {@link IssueManager.IssueType}
     *
     * @param issueType The {@link IssueManager.IssueType} to get the {@link IssueStrategy} for
     * @return The {@link IssueStrategy} for the given {@link IssueManager.IssueType}
     */
    public IssueStrategy getIssueStrategy(final IssueManager.IssueType issueType) {
        // A plain HashMap lookup, so a type with no entry, or a null argument, returns null;
        // callers must check the result before calling its getters. For example, passing
        // LOCATION_OFF returns the strategy whose getTitle gives R.string.issue_location_title_off
        // and whose getIcon gives the location-permission icon.
        return strategies.get(issueType);
    }
}
