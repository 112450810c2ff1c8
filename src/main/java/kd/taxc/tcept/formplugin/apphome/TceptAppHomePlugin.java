/*
 * Form plugin with no overrides, so its form runs with AbstractFormPlugin's default behaviour.
 */
package kd.taxc.tcept.formplugin.apphome;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TceptAppHomePlugin extends AbstractFormPlugin {

}
