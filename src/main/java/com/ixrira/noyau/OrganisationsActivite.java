/*
 * A plain list type for organisation rows, such as an ensemble's children.
 */
package com.ixrira.noyau;

import java.util.ArrayList;

public class OrganisationsActivite extends ArrayList <OrganisationActivite>
{
}
