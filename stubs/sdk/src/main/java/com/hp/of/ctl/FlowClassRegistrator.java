// Stand-in of the controller SDK type FlowClassRegistrator, written from the program's calls.
package com.hp.of.ctl;

import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmBasicFieldType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Describes a flow class; ids named in higherIds/lowerIds need not be registered yet. */
public class FlowClassRegistrator {
    private final String id;
    private final String password;
    private final String description;
    private List<FlowClass.ActionClass> actions = Collections.emptyList();
    private List<OxmBasicFieldType> fields = Collections.emptyList();
    private List<String> higherIds = Collections.emptyList();
    private List<String> lowerIds = Collections.emptyList();

    public FlowClassRegistrator(String id, String password, String description) {
        this.id = id;
        this.password = password;
        this.description = description;
    }

    public FlowClassRegistrator actions(FlowClass.ActionClass... actions) {
        this.actions = Arrays.asList(actions);
        return this;
    }

    public FlowClassRegistrator fields(OxmBasicFieldType... fields) {
        this.fields = Arrays.asList(fields);
        return this;
    }

    public FlowClassRegistrator higherIds(String... ids) {
        this.higherIds = Arrays.asList(ids);
        return this;
    }

    public FlowClassRegistrator lowerIds(String... ids) {
        this.lowerIds = Arrays.asList(ids);
        return this;
    }

    public FlowClass register(ControllerService controllerService) {
        return controllerService.registerFlowClass(this);
    }

    public String getId() { return id; }
    public String getPassword() { return password; }
    public String getDescription() { return description; }
    public List<FlowClass.ActionClass> getActions() { return actions; }
    public List<OxmBasicFieldType> getFields() { return fields; }
    public List<String> getHigherIds() { return higherIds; }
    public List<String> getLowerIds() { return lowerIds; }
}
