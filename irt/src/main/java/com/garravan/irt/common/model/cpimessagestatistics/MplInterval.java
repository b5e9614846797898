package com.garravan.irt.common.model.cpimessagestatistics;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A time range of message processing logs, in UTC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MplInterval {

    private LocalDateTime startDate;

    private LocalDateTime endDate;
}
