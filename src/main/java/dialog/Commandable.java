/*
 * Implementers run a command, chosen by an int type, using the given RegInfo settings.
 */
package dialog;

public interface Commandable {
	int doCommand(int iCommandType, RegInfo regInfo);
}
