/*
 * Stand-in for the uni-app runtime (the host program that loads native plug-ins): a component that
 * holds child components inside its host view.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class AbsVContainer<T extends ViewGroup> {
    private final UniSDKInstance instance;
    private final AbsComponentData componentData;
    private T hostView;

    protected AbsVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
        this.componentData = componentData;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host once the component is constructed. */
    public T createView() {
        hostView = initComponentHostView(getContext());
        return hostView;
    }

    /** Called by the host: the child's view goes inside this component's host view. */
    public void addChild(AbsVContainer child) {
        hostView.addView(child.getHostView());
    }

    public T getHostView() {
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void fireEvent(String type) {
        instance.fireEvent(componentData == null ? null : componentData.getRef(), type, null);
    }

    public void onActivityDestroy() {
    }

    public void destroy() {
    }
}
