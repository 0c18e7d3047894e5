/*
 * Stand-in for the Xprinter SDK (net.posprinter), which no registry serves: the callback of every
 * IMyBinder call, answered on the main thread.
 */
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
