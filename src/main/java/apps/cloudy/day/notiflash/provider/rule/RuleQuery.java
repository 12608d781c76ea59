/*
 * Builds the selection for provider queries and deletes, then runs them. A fresh RuleQuery has no
 * selection, so it matches every rule.
 */
package apps.cloudy.day.notiflash.provider.rule;

import android.content.ContentResolver;

import apps.cloudy.day.notiflash.provider.PackageContract.PackageTable;

/**
 * Selects rules: every rule, or only one package's once {@link #packageName(String)} narrows it.
 */
public class RuleQuery {

    private String selection;
    private String[] selectionArgs;

    public RuleQuery packageName(String packageName) {
        // The ? placeholder binds the package name as an argument instead of pasting it into the
        // SQL.
        selection = PackageTable.PACKAGE_NAME + "=?";
        selectionArgs = new String[]{packageName};
        return this;
    }

    /**
     * A null projection reads every column.
     */
    public RuleCursor query(ContentResolver resolver, String[] projection) {
        return new RuleCursor(resolver.query(PackageTable.CONTENT_URI, projection, selection,
                selectionArgs, null));
    }

    /**
     * Without packageName this deletes every rule and returns the number removed.
     */
    public int delete(ContentResolver resolver) {
        return resolver.delete(PackageTable.CONTENT_URI, selection, selectionArgs);
    }
}
