package app.youtube;

import java.util.ArrayList;

/** A list that collects mapped results. */
public final class ResultContainer extends ArrayList<Object> {
}
