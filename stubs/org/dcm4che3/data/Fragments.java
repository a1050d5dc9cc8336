// Stand-in for dcm4che (org.dcm4che3.data.Fragments): the items of an encapsulated Pixel Data,
// item 0 being the Basic Offset Table, each item a byte[].
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<Object> {
}
