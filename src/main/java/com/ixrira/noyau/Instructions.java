/*
 * A plain list of Instruction, as built by Instruction.parseInstructions.
 */
package com.ixrira.noyau;

import java.util.ArrayList;

public class Instructions extends ArrayList<Instruction> {

}
