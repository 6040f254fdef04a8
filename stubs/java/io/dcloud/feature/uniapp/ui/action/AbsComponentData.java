/*
 * Stand-in for the uni-app runtime (the host program that loads native plug-ins): what the page
 * declares for a component; here only its ref, the name events are fired under.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
    private final String ref;

    public AbsComponentData(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
