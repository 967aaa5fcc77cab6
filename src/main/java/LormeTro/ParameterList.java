package LormeTro;

import java.util.ArrayList;

/** The parameters of one execution, in order. */
public class ParameterList extends ArrayList<Parameter>
{
}
