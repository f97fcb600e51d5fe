/*
 * Stand-in for the host's treasury framework: the display text of an enum constant with its
 * resource id and project. Nothing reads it back, so the stand-in keeps nothing.
 */
package kd.tmc.fbp.common.enums;

public class MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceId, String project) {
    }
}
