// Stand-in for the host platform: listener called before an F7 selection opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
