package com.calnera.apps.interfaces;

import java.util.List;

/**
 * Moves the instances of a change action to another change action, and finds the instances where two change actions are stacked.
 */
public interface IUpdateChangeOperandExpressionServices
{
  /** When the transfer of the realized changes is completed. */
  public enum completionSetting { Early, Late }

  /** An instance, whether it is to be updated, and the stacked operands found on it. */
  public class InstanceInfo
  {
    private String instancePID;
    private boolean toUpdate;
    private List<?> operands;
    private List<?> operandsStatus;

    public InstanceInfo() {
    }

    public String getInstancePID() {
      return instancePID;
    }

    public void setInstancePID(String instancePID) {
      this.instancePID = instancePID;
    }

    public boolean isToUpdate() {
      return toUpdate;
    }

    public void setToUpdate(boolean toUpdate) {
      this.toUpdate = toUpdate;
    }

    /** The operands found, as a list of operands or a list of stacks of operands. */
    public void setOperands(List<?> operands) {
      this.operands = operands;
    }

    public void setOperandsStatus(List<?> operandsStatus) {
      this.operandsStatus = operandsStatus;
    }
  }
}
