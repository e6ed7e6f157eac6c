/*
 * Builds the HTML for one aggregated element: a colored outer span and an inner span whose
 * attributes carry the month range, username, project key and aggregation key, followed by the
 * count of aggregated issues, an image and the capped title.
 */
package com.ixtalin.issue.renderer;

import com.ixtalin.DateUtils;
import com.ixtalin.Utils;
import com.ixtalin.issue.IssueUtils;
import com.ixtalin.issue.aggregation.parameters.AggregationRenderingHTMLParams;
import com.ixtalin.issue.renderer.enums.EpicColorCssClass;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class IssueFieldRenderer {

    public String render(AggregationRenderingHTMLParams params) {

        // The range covers the whole month that holds the params date, so any day in March yields
        // March 1 through the last day of March.
        Date startDate  = DateUtils.getFirstDateOfMonth(params.getDate());
        Date endDate    = DateUtils.getLastDateOfMonth(params.getDate());

        StringBuilder sb = new StringBuilder(2048);

        // Key, username and project key are HTML-encoded; img and titleCustomCss are appended as
        // given, so they must already be fit for markup. The count is the size of params issues,
        // which must be non-null.
        sb.append("<span class='issueAggregationElement ").append(getColor(params)).append("'>")
                .append("<span class='aggregatedElement' id='aggregation_")
                    .append(Utils.encodeAsHTML(params.getAggregationKey()))
                    .append("' startDate='").append(Utils.formatDateOnly(startDate))
                    .append("' endDate='").append(Utils.formatDateOnly(endDate))
                    .append("'  username='").append(Utils.encodeAsHTML(params.getUsername())).append("'")
                    .append(" projectkey='").append(Utils.encodeAsHTML(params.getProjectKey()))
                    .append("' aggregatedKey='").append(Utils.encodeAsHTML(params.getAggregationKey()))
                    .append("'> ")
                .append("<div class='aggregatedIssuesCount'> ")
                    .append(params.getIssues().size()).append("</div>")
                .append(params.getImg())
                .append("<span class='aggregatedEventTitle' style='")
                .append(params.getTitleCustomCss())
                .append("'>");

        // getIssueTitle already returns HTML-encoded text
        sb.append(IssueUtils.getIssueTitle(params.getAggregationValue(), params.getProps()))
                    .append("</span> \n")
                .append("</span> ")
            .append("</span>");

        return sb.toString();
    }

    private String getColor(AggregationRenderingHTMLParams params){
        // A non-empty explicit color wins; otherwise a CSS class is derived from the aggregation
        // key.
        return StringUtils.isNotEmpty(params.getColor()) ? params.getColor() : EpicColorCssClass.getColorClass(params.getAggregationKey());
    }
}
