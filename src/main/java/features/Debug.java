/*
 * Process-wide holder of debug state. It collects command strings and a few three-state flags plus
 * a protocol class, and shows each value as "null", "true" or "false" text. Every change calls the
 * one registered listener so a view can refresh. reset() replaces the instance, returning all
 * values to unset.
 */
package features;

import com.sydaro.tktpms.mService;

import java.util.ArrayList;
import java.util.List;

public class Debug {
    /**
     * Created lazily by get(). reset() swaps in a new object, so anyone still holding an older
     * instance keeps its old state and listener.
     */
    private static Debug INSTANCE;
    private List<String> commandList = new ArrayList<>();
    /**
     * Boxed Boolean so that a flag never set reads as "null" rather than false.
     */
    private Boolean pIsTK2;
    private Boolean isAskedForDefInf;
    private Boolean gotAnswerDefInf;
    private Boolean gotAxleFormula;

    public static Debug get() {
        if (INSTANCE == null) INSTANCE = new Debug();
        return INSTANCE;
    }

    public static void reset() {
        INSTANCE = new Debug();
    }

    public void addCommand(String command) {
        commandList.add(command);
        notifyDelegate();
    }

    /**
     * Returns the live list, not a copy, so callers see later additions made through addCommand.
     */
    public List<String> getCommands() {
        return commandList;
    }

    public String isSendCheckPinCode() {
        return mService.isSendCheckPinCode == null ? "null" : mService.isSendCheckPinCode ? "true" : "false";
    }

    public String getPIsTK2() {
        return pIsTK2 == null ? "null" : pIsTK2 ? "true" : "false";
    }

    public void setpIsTK2(boolean value) {
        pIsTK2 = value;
        notifyDelegate();
    }

    public String getIsAskedForDefInf() {
        return isAskedForDefInf == null ? "null" : isAskedForDefInf ? "true" : "false";
    }

    public void setAskedForDefInf(boolean value) {
        isAskedForDefInf = value;
        notifyDelegate();
    }

    public String getIsGotAnswerDefInf() {
        return gotAnswerDefInf == null ? "null" : gotAnswerDefInf ? "true" : "false";
    }

    public void setGotAnswerDefInf(boolean value) {
        gotAnswerDefInf = value;
        notifyDelegate();
    }

    public String getIsGotAxleFormula() {
        return gotAxleFormula == null ? "null" : gotAxleFormula ? "true" : "false";
    }

    public void setGotAxleFormula(boolean value) {
        gotAxleFormula = value;
        notifyDelegate();
    }

    private Class protocolClassName;

    public String getProtocolClassName() {
        return protocolClassName == null ? "null" : protocolClassName.toString();
    }

    public void setProtocolClassName(Class className) {
        protocolClassName = className;
        notifyDelegate();
    }

    private void notifyDelegate() {
        if (delegateDebugUpdate != null) delegateDebugUpdate.debugInfoUpdated();
    }

    public interface DelegateDebugUpdate {
        void debugInfoUpdated();
    }

    /**
     * Only one listener can be set, and assigning it replaces the previous one. reset() drops it
     * because the new instance starts with null.
     */
    public DelegateDebugUpdate delegateDebugUpdate;
}
