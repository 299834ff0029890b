package app.loader;

import java.util.ArrayList;

import app.schedule.model.ScheduleData;
import app.util.RequestParam;

/**
 * The request fields of one schedule entry, named as the server's schedule JSON names them.
 */
class ScheduleParams {

    static ArrayList of(ScheduleData data) {
        ArrayList params = new ArrayList();
        params.add(new RequestParam("title", data.title));
        params.add(new RequestParam("location", data.place));
        params.add(new RequestParam("label_color", data.color));
        params.add(new RequestParam("comment", data.comment));
        params.add(new RequestParam("all_day_flag", data.isAllDay));
        params.add(new RequestParam("start_date", data.startDate));
        params.add(new RequestParam("end_date", data.endDate));
        return params;
    }
}
