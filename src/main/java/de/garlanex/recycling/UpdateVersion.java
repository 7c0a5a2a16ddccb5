/*
 * Decides whether a remote version and build are newer than the installed ones, using a
 * semantic-version-like ordering. Numeric dot parts are compared as big integers, then pre-release
 * tags, and the build number breaks ties.
 */
package de.garlanex.recycling;

import java.math.BigInteger;

public final class UpdateVersion {
    private UpdateVersion() {}

    public static boolean newer(String remote, long remoteBuild,
            String installed, long installedBuild) {
        // Remote builds below 1 are never newer. Both versions must start with a digit and have at
        // most 60 allowed characters.
        if (remote == null || installed == null || remoteBuild < 1) return false;
        if (!remote.matches("[0-9][a-zA-Z0-9.+_-]{0,59}")
                || !installed.matches("[0-9][a-zA-Z0-9.+_-]{0,59}")) return false;
        int comparison = compare(remote, installed);
        // Example: "1.2" against "1.2" with remote build 5 and installed build 3 gives true.
        return comparison > 0 || comparison == 0 && remoteBuild > installedBuild;
    }

    static int compare(String remote, String local) {
        String[] remotePart = parts(remote);
        String[] localPart = parts(local);
        String[] remoteCore = remotePart[0].split("\\.");
        String[] localCore = localPart[0].split("\\.");
        // A missing part counts as 0, so "1.2" equals "1.2.0". Non-numeric parts also count as 0.
        for (int i = 0; i < Math.max(remoteCore.length, localCore.length); i++) {
            BigInteger left = number(i < remoteCore.length ? remoteCore[i] : "0");
            BigInteger right = number(i < localCore.length ? localCore[i] : "0");
            int comparison = left.compareTo(right);
            if (comparison != 0) return comparison;
        }
        String remotePre = remotePart.length > 1 ? remotePart[1] : "";
        String localPre = localPart.length > 1 ? localPart[1] : "";
        if (remotePre.isEmpty() || localPre.isEmpty()) {
            // A release outranks its pre-release: remote "1.2-beta" against local "1.2" returns
            // -1, both empty returns 0.
            return remotePre.isEmpty() ? localPre.isEmpty() ? 0 : 1 : -1;
        }
        String[] remoteIdentifier = remotePre.split("[._-]");
        String[] localIdentifier = localPre.split("[._-]");
        for (int i = 0; i < Math.min(remoteIdentifier.length, localIdentifier.length); i++) {
            boolean remoteNumber = remoteIdentifier[i].matches("[0-9]+");
            boolean localNumber = localIdentifier[i].matches("[0-9]+");
            // Numeric identifiers compare as numbers ("rc.2" < "rc.10") and sort before
            // alphanumeric ones. Otherwise plain string order applies.
            int comparison = remoteNumber && localNumber
                    ? number(remoteIdentifier[i]).compareTo(number(localIdentifier[i]))
                    : remoteNumber != localNumber
                    ? remoteNumber ? -1 : 1
                    : remoteIdentifier[i].compareTo(localIdentifier[i]);
            if (comparison != 0) return comparison;
        }
        // With an equal prefix, fewer identifiers rank lower: "beta" < "beta.1".
        return Integer.compare(remoteIdentifier.length, localIdentifier.length);
    }

    private static BigInteger number(String value) {
        return value.matches("[0-9]+") ? new BigInteger(value) : BigInteger.ZERO;
    }

    private static String[] parts(String version) {
        // A trailing "-26.3" is stripped so it is not read as a pre-release tag. Then "+" metadata
        // is dropped and the rest splits at the first "-". For example, "1.0-rc-1" gives core
        // "1.0" and tag "rc-1".
        String core = version.replaceFirst("-26\\.3$", "");
        return core.split("\\+", 2)[0].split("-", 2);
    }
}
